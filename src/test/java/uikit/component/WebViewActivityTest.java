package uikit.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;

import com.madv360.madv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private static final String URL = "http://127.0.0.1:1/page.html";

    private WebViewActivity start(Intent intent) {
        return Robolectric.buildActivity(WebViewActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), WebViewActivity.class)).setup().get();
    }

    private WebView webView(WebViewActivity activity) {
        return activity.findViewById(R.id.web_view);
    }

    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void loadsTheUrlOrElseTheDataAndHidesTheBarAtFullProgress() {
        WebViewActivity activity = start(new Intent().putExtra(WebViewActivity.WEBURL, URL).putExtra(WebViewActivity.WEBDATA, "<p>x</p>"));
        assertEquals(URL, shadowOf(webView(activity)).getLastLoadedUrl());
        shadowOf(webView(activity)).getWebChromeClient().onProgressChanged(webView(activity), 40);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pb).getVisibility());
        shadowOf(webView(activity)).getWebChromeClient().onProgressChanged(webView(activity), 100);
        assertEquals(View.GONE, activity.findViewById(R.id.pb).getVisibility());

        activity = start(new Intent().putExtra(WebViewActivity.WEBDATA, "<p>x</p>"));
        assertEquals("<p>x</p>", shadowOf(webView(activity)).getLastLoadData().data);

        WebViewActivity.startActivity(activity, URL, "Title");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(URL + " Title", next.getStringExtra(WebViewActivity.WEBURL) + " " + next.getStringExtra(WebViewActivity.WEBTITLE));
    }

    @Test
    public void offlineItShowsTheBadNetworkPanelOrTheErrorPageAndRetryReloads() {
        setOnline(false);
        WebViewActivity activity = start(new Intent().putExtra(WebViewActivity.WEBURL, URL));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_bad_net).getVisibility());
        assertEquals(View.GONE, webView(activity).getVisibility());
        assertNull(shadowOf(webView(activity)).getLastLoadedUrl());

        setOnline(true);
        activity.findViewById(R.id.tv_retry).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.fl_bad_net).getVisibility());
        assertEquals(URL, shadowOf(webView(activity)).getLastLoadedUrl());

        setOnline(false);
        activity = start(new Intent().putExtra(WebViewActivity.WEBURL, URL).putExtra(WebViewActivity.ERR_URL, "file:///err.html"));
        assertEquals("file:///err.html", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void theDownloadButtonShowsOnlyWithADownloadUrlAndOpensIt() {
        WebViewActivity activity = start(new Intent().putExtra(WebViewActivity.WEBURL, URL));
        assertEquals(View.GONE, activity.findViewById(R.id.user_top_view_right).getVisibility());

        activity = start(new Intent().putExtra(WebViewActivity.WEBURL, URL).putExtra(WebViewActivity.DOWNLOAD_URL, "http://127.0.0.1:1/a.pdf"));
        activity.findViewById(R.id.user_top_view_right).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1:1/a.pdf", opened.getDataString());
    }
}
