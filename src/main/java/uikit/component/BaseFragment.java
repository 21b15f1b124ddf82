package uikit.component;

import android.app.Fragment;

public class BaseFragment extends Fragment {

    public BaseFragment() {
    }

    /**
     * Returns true when the fragment handled the back press.
     */
    public boolean onBackPressed() {
        return false;
    }
}
