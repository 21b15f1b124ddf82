/*
 * Built by chained calls: obtain, message, okOptions and cancelOptions store the state, then check
 * either runs the ok action at once on Wi-Fi or shows a bottom dialog with the message and lets
 * the user choose. okOptions must be set before check; cancelOptions is needed only when the
 * dialog appears and cancel is tapped.
 */
package module.utils;

import android.content.Context;
import android.view.View;

import com.madv360.madv.R;
import com.madv360.madv.connection.WiFiConnectManager;

import uikit.component.base.BottomTextDialog;

/**
 * Runs the ok option at once on Wi-Fi; on any other network it asks first.
 */
public class WifiChecker {

    private Context mContext;
    /**
     * A string resource id for the dialog text.
     */
    private int mMessage;
    private Options mOkOptions;
    private Options mCancelOptions;

    public static WifiChecker obtain(Context context) {
        WifiChecker checker = new WifiChecker();
        checker.mContext = context;
        return checker;
    }

    public WifiChecker message(int resId) {
        mMessage = resId;
        return this;
    }

    public WifiChecker okOptions(Options options) {
        mOkOptions = options;
        return this;
    }

    public WifiChecker cancelOptions(Options options) {
        mCancelOptions = options;
        return this;
    }

    public void check() {
        if (WiFiConnectManager.getInstance().activeNetworkInfoIsWifi()) {
            // No dialog is shown on Wi-Fi, so cancelOptions is not called on this path.
            mOkOptions.call();
            return;
        }
        BottomTextDialog.obtain(mContext)
                .content(mMessage)
                .title(R.string.system_remider_text)
                .positive(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mOkOptions.call();
                    }
                })
                .negative(R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCancelOptions.call();
                    }
                }).show();
    }

    public interface Options {
        void call();
    }
}
