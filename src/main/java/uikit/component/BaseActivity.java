/*
 * A base Activity that turns view clicks into id-based onClick calls, offers findViewById helpers,
 * and passes every permission result to PermissionsManager so its pending request completes.
 */
package uikit.component;

import android.app.Activity;
import android.view.View;

import com.madv360.madv.R;

import module.utils.PermissionsManager;

public class BaseActivity extends Activity implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        // Subclasses set this activity as a view's listener and handle the click in onClick(int)
        // by id.
        onClick(v.getId());
    }

    /**
     * Subclasses override this to handle clicks by view id.
     */
    public void onClick(int id) {
    }

    public View getViewById(int id) {
        return findViewById(id);
    }

    public View getViewById(int id, View.OnClickListener listener) {
        View view = findViewById(id);
        // Throws NullPointerException if the layout has no view with that id.
        view.setOnClickListener(listener);
        return view;
    }

    protected void initCustomStatusBar() {
        getWindow().setStatusBarColor(getResources().getColor(R.color.bar_background, getTheme()));
    }

    public void toastShow(int resId) {
        ToastUtil.toastShow(resId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is not checked; every result goes to the single pending action.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }
}
