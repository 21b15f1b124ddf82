/*
 * Shows web content in an in-app WebView, configured through intent extras: a title, a URL, inline
 * HTML, an error page URL and an optional download URL. reLoad chooses what to load from the
 * network state and the extras. Load errors on the main URL switch the screen to a bad-network
 * panel whose retry button calls reLoad again. Real page progress drives the progress bar, and a
 * timed fake progress runs when a failure follows a reload closely.
 */
package uikit.component;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bootstrap.appContainer.UserAppConst;

import com.madv360.madv.R;

import foundation.helper.NetUtil;

public class WebViewActivity extends BaseActivity {

    //显示页面指定的title
    public static final String WEBTITLE = "webtitle";
    //指定页面的URL
    public static final String WEBURL = "weburl";
    //无网络时，可指定本地HTML 页面
    public static final String ERR_URL = "err_url";

    //HTML 数据
    public static final String WEBDATA = "webdata";

    /**
     * When this extra is non-empty, the title bar's right button shows a download label and opens
     * this address with a view intent.
     */
    public static final String DOWNLOAD_URL = "download_url";
    private SharedPreferences shared;

    /**
     * Each run adds 5 to the bar and reschedules itself through handleLoadingProgress; with a max
     * of 100, starting from 0 takes 20 steps of 20 ms before the bar hides.
     */
    private Runnable mDummyProgressRunnable = new Runnable() {
        @Override
        public void run() {
            handleLoadingProgress(mProgressBar.getProgress() + 5, true);
        }
    };

    private String title;
    private WebView webView;
    private ProgressBar mProgressBar;
    private RelativeLayout mRootLayout;
    private TextView mTitle;
    private View mFlBadNet;
    private TextView mRightBtn;

    private String mErrUrl, mOriUrl, mCandidateData, mDownloadUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initCustomStatusBar();
        setContentView(R.layout.webview);
        mRootLayout = (RelativeLayout) getViewById(R.id.root_layout);
        shared = getSharedPreferences(UserAppConst.USER_DATA, Context.MODE_PRIVATE);
        mProgressBar = findViewById(R.id.pb);
        mProgressBar.setVisibility(View.GONE);
        getViewById(R.id.user_top_view_back, this);
        getViewById(R.id.tv_retry, this);
        mTitle = findViewById(R.id.user_top_view_title);

        webView = findViewById(R.id.web_view);
        mFlBadNet = getViewById(R.id.fl_bad_net);

        Intent intent = getIntent();
        title = intent.getStringExtra(WEBTITLE);
        if (title != null) {
            mTitle.setText(title);
        }
        mErrUrl = intent.getStringExtra(ERR_URL);
        mOriUrl = intent.getStringExtra(WEBURL);
        mCandidateData = intent.getStringExtra(WEBDATA);
        mDownloadUrl = intent.getStringExtra(DOWNLOAD_URL);
        // The right button is looked up and wired only in this case, so mRightBtn stays null when
        // no download URL was given.
        if(!TextUtils.isEmpty(mDownloadUrl)){
            mRightBtn = findViewById(R.id.user_top_view_right);
            mRightBtn.setText(R.string.download);
            mRightBtn.setVisibility(View.VISIBLE);
            mRightBtn.setOnClickListener(this);
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads every followed link in this same WebView instead of handing it to another
                // app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                String oriUrl = null;
                if (request != null && request.getUrl() != null) {
                    oriUrl = request.getUrl().toString();
                }
                // Only a failure of the main URL switches to the bad-network panel; errors from
                // sub-resources, or when the main URL is empty, are ignored.
                if (Util.isAllNotEmptyAndEquals(oriUrl, mOriUrl)) {
                    handleBadNet(true);
                }
            }
        });
        WebChromeClient wcc = new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Real progress cancels any pending fake-progress step, so the two never drive the
                // bar at the same time.
                handleLoadingProgress(newProgress, false);
                super.onProgressChanged(view, newProgress);
            }
        };

        webView.setWebChromeClient(wcc);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSaveFormData(true);
        webSettings.setDomStorageEnabled(true);
        // Caching is disabled, so every reload fetches from the network, which is why reLoad
        // checks connectivity first.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        reLoad();
    }

    /**
     * When dummy is true, the value is clamped at the bar's max and another step is scheduled
     * until it gets there. Otherwise, the fake steps are removed. In both cases the bar is visible
     * only while the progress is below max.
     */
    private void handleLoadingProgress(int prog, boolean dummy) {
        if (dummy) {
            if (prog >= mProgressBar.getMax()) {
                prog = mProgressBar.getMax();
            } else {
                mProgressBar.postDelayed(mDummyProgressRunnable, 20);
            }
        } else {
            mProgressBar.removeCallbacks(mDummyProgressRunnable);
        }
        Util.showViewsOrGone(prog < mProgressBar.getMax(), mProgressBar);
        mProgressBar.setProgress(prog);
    }

    /**
     * Time of the last reLoad call, which handleBadNet uses to tell a failure right after a retry
     * from a later one.
     */
    private long mLastReloadTime;

    private void handleBadNet(boolean badNet) {
        Util.showViewsOrGone(badNet, mFlBadNet);
        Util.showViewsOrGone(!badNet, webView);
        // A failure within 500 ms of a reload starts the fake progress from 0, so a retry shows a
        // short loading bar instead of the panel just blinking.
        if (badNet && System.currentTimeMillis() - mLastReloadTime < 500) {
            handleLoadingProgress(0, true);
        }
    }


    /**
     * Hides the error panel and stops any load in progress before choosing the new source.
     */
    private void reLoad() {
        mLastReloadTime = System.currentTimeMillis();
        handleBadNet(false);
        webView.stopLoading();
        // With a network, the URL is preferred over inline HTML; with neither set, nothing is
        // loaded and the page stays as it was.
        if (NetUtil.checkNet(this)) {
            if (Util.isNotEmpty(mOriUrl)) {
                webView.loadUrl(mOriUrl);
            } else if (Util.isNotEmpty(mCandidateData)) {
                webView.loadData(mCandidateData, "text/html", "utf-8");
            }
        } else {
            // Without a network, the error page URL is loaded when one was given; otherwise the
            // bad-network panel is shown, with fake progress because this follows the reload at
            // once.
            if (Util.isEmpty(mErrUrl)) {
                handleBadNet(true);
            } else {
                webView.loadUrl(mErrUrl);
            }
        }
    }

    @Override
    public void onClick(int id) {
        switch (id) {
            case R.id.user_top_view_back:
                finish();
                break;
            case R.id.tv_retry:
                reLoad();
                break;
            // The download address is handed to whichever app handles a view intent for it.
            case R.id.user_top_view_right:
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.setData(Uri.parse(mDownloadUrl));
                startActivity(intent);
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Forwards the activity's lifecycle to the WebView, so it pauses and resumes along with
        // the screen.
        webView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
    }


    /**
     * The WebView is stopped, emptied and removed from the root layout before destroy, and the
     * field is cleared so a second call does nothing.
     */
    private void releaseWebView() {
        if (webView != null) {
            webView.stopLoading();
            webView.removeAllViews();
            mRootLayout.removeView(webView);
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Sets only the URL and title extras, so pages opened this way have no error page, inline HTML
     * or download button.
     */
    public static void startActivity(Context context, String url, String title) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(WEBURL, url);
        intent.putExtra(WEBTITLE, title);
        context.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseWebView();
    }

}
