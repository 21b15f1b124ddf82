/*
 * Shows one of the server's release-notes pages in a web view, picking the firmware page for type
 * 3 and the app page otherwise, under a title taken from the intent; the back button finishes the
 * screen.
 */
package module.home.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.madv360.madv.R;

import module.utils.MultiLanguageUtil;

import uikit.component.BaseActivity;

/**
 * The server's release notes: NOTIFICATION_TYPE 2 those of the app, 3 those of the camera
 * firmware, under the title NOTIFICATION_TITLE.
 */
public class NotificationSecondActivity extends BaseActivity {

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initCustomStatusBar();
        setContentView(R.layout.notification_second);
        getViewById(R.id.user_top_view_back, this);
        TextView title = findViewById(R.id.user_top_view_title);
        title.setText(getIntent().getStringExtra("NOTIFICATION_TITLE"));
        // A missing type falls back to 2, and any value other than 3, not only 2, loads the app
        // notes.
        int type = getIntent().getIntExtra("NOTIFICATION_TYPE", 2);
        mWebView = findViewById(R.id.notification_web_view);
        mWebView.loadUrl(MultiLanguageUtil.getServerPage(this, type == 3 ? "notes_firmware" : "notes_app"));
    }

    @Override
    public void onClick(int id) {
        if (id == R.id.user_top_view_back) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The web view is destroyed after super.onDestroy, once the screen is going away.
        mWebView.destroy();
    }
}
