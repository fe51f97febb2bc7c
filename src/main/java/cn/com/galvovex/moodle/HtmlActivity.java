/*
 * Shows a server page inside a WebView after logging in on the user's behalf. changeServer must be
 * called first: it stores the login URL and a URL-encoded form with user name, password and
 * service. onCreate posts that form before anything else. When the login page finishes loading,
 * the target URL from the intent is loaded, and the view stays hidden until a page with history
 * behind it finishes. finish is overridden to blank the page and move the task to the background.
 */
package cn.com.galvovex.moodle;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.com.galvovex.moodle.utils.Constant;
import cn.com.galvovex.moodle.utils.WsfunctionUrlHelper;

import com.lidroid.xutils.view.annotation.ContentView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

@ContentView(value = R.layout.html)
public class HtmlActivity extends FragmentActivity {

    private WebView webView;
    public static String login = "";
    // 登录页的表单，POST过去，密码不放进URL
    public static String loginForm = "";
    public static boolean change = false;

    private String urls;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Target page from the launching intent; it is loaded only after the login post finishes.
        urls = getIntent().getExtras().getString("url");
        setContentView(R.layout.html);

        findViewById(R.id.return_icon).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        // The view is set up once. onNewIntent loads a new URL into it directly, without posting
        // the login again.
        if (webView == null) {
            webView = (WebView) findViewById(R.id.html);
            webView.setVisibility(View.INVISIBLE);
            WebSettings setting = webView.getSettings();
            setting.setJavaScriptEnabled(true);
            setting.setPluginState(WebSettings.PluginState.ON);
            webView.setWebViewClient(new WebViewClient() {
                // Keeps link navigation inside this WebView instead of handing it to another app.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }

                public void onPageFinished(WebView view, String url) {
                    // Once the posted login page finishes, the requested page is loaded. A later
                    // page that finishes with history behind it makes the view visible.
                    if (url.equals(login)) {
                        view.loadUrl(urls);
                    } else if (view.canGoBack()) {
                        webView.setVisibility(View.VISIBLE);
                    }
                }
            });

            webView.setWebChromeClient(new WebChromeClient());
        }
        webView.postUrl(login, loginForm.getBytes());

    }

    protected void clearBrowser() {
        // A blank white page replaces the shown content so the old page does not stay in the view.
        String html = "<!DOCTYPE html><html><body bgcolor='white'></body></html>";
        webView.loadData(html, "text/html", "utf-8");
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        urls = intent.getExtras().getString("url");
        webView.loadUrl(urls);
    }

    @Override
    public void finish() {
        clearBrowser();
        // The activity is not ended: the page is blanked and the whole task goes to the
        // background.
        moveTaskToBack(true);
    }

    public static void changeServer(String userName, String password) {
        HtmlActivity.login = Constant.LOGIN_URL;
        // Each value is URL-encoded so that characters such as & or = in a password cannot split
        // the form fields.
        HtmlActivity.loginForm = "username=" + encodeParam(userName)
                + "&password=" + encodeParam(password) + "&service="
                + encodeParam(WsfunctionUrlHelper.getSERVICE());
        HtmlActivity.change = true;
    }

    private static String encodeParam(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported on the platform, so this branch only satisfies the checked
            // exception.
            return value;
        }
    }

}
