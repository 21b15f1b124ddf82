/*
 * Shows short toasts through the application context; strings come from the resources given to
 * setResources, or the application's own when none were given.
 */
package uikit.component;

import android.content.res.Resources;
import android.widget.Toast;

import bootstrap.appContainer.App;

public class ToastUtil {

    private static Resources sResources;

    public static void setResources(Resources resources) {
        sResources = resources;
    }

    public static void toastShow(int resId) {
        Resources res = sResources != null ? sResources : App.getContext().getResources();
        Toast.makeText(App.getContext(), res.getString(resId), Toast.LENGTH_SHORT).show();
    }
}
