/*
 * Shows one server page in a WebView inside a pull-to-refresh container, with onRefresh as the one
 * path that loads it. The url and flags come from the Intent or the saved state. On return to the
 * activity, it replays the cached login once the cache time has run out; otherwise it reloads when
 * refreshAlways is set. On the main page, Back must be pressed twice within two seconds to leave.
 */
package booth.com.waterlike;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import booth.com.waterlike.net.ApiHelper;
import booth.com.waterlike.net.AppState;

import org.json.JSONObject;

public class WebActivity extends AppCompatActivity implements
        SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener {

    private boolean isMainPage = false;
    /**
     * Set to 1 by the first Back on the main page and reset to 0 by backHandler two seconds later.
     */
    private int backPressCount = 0;
    /**
     * When true, every return to the activity reloads the page even if the cache time has not run
     * out.
     */
    private boolean refreshAlways = false;
    private SwipeRefreshLayout swipeRefresh = null;
    private ProgressBar progressBar = null;
    private WebView webView = null;
    private String url = null;

    /**
     * Must be set before storage permission is requested with code 2, since a grant downloads from
     * this url.
     */
    public String pendingDownloadUrl = null;

    @Override
    public void onRefresh() {
        // When AppState.packages is null, every page but the password reset page goes to
        // ApiHelper.openLaunchActivity instead of loading.
        if (AppState.packages == null && !url.contains(AppState.passwordResetPage)) {
            ApiHelper.openLaunchActivity(this);
            return;
        }

        // The swipe indicator is stopped and pull-to-refresh is disabled while the progress bar
        // shows the load.
        swipeRefresh.setRefreshing(false);
        swipeRefresh.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
    }

    /**
     * Replays the login that LaunchActivity or LoginActivity cached in paramsCache. Only success
     * reloads the page, and both failure callbacks leave it as it is.
     */
    void reauthenticate() {
        if (AppState.paramsCache == null || AppState.packages == null)
            ApiHelper.openLaunchActivity(this);
        else {
            ApiHelper.requestLogin(this, (String) AppState.paramsCache.getValues().get("method"),
                    (JSONObject) AppState.paramsCache.getValues().get("params"), new ApiHelper.ApiCallback() {
                        @Override
                        public void onFailure(String errorString) {
                        }

                        @Override
                        public void onFailureWithComment(String errorTitle, String comment) {
                        }

                        @Override
                        public void onSuccess(JSONObject result) {
                            onRefresh();
                        }
                    });
        }
    }

    @Override
    public void onBackPressed() {
        if (isMainPage) {
            // Example: Back at 0 s shows the toast, Back at 1.5 s exits, and Back at 2.5 s, after
            // the reset, shows the toast again.
            if (backPressCount >= 1) {
                super.onBackPressed();
            } else {
                Toast.makeText(this, R.string.press_again_to_exit, Toast.LENGTH_SHORT).show();
                backPressCount++;
                Message msg = backHandler.obtainMessage(1);
                backHandler.sendMessageDelayed(msg, 2000);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setElevation(0);

        swipeRefresh = findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(
                R.color.app_bg_red, R.color.app_bg_red,
                R.color.app_bg_red, R.color.app_bg_red,
                R.color.app_bg_red, R.color.app_bg_red,
                R.color.app_bg_red
        );

        // A recreated activity restores its own values instead of rereading the Intent.
        if (savedInstanceState != null) {
            refreshAlways = savedInstanceState.getBoolean("refreshAlways");
            isMainPage = savedInstanceState.getBoolean("isMainPage");
            url = savedInstanceState.getString("url");
        } else {
            Intent intent = getIntent();
            refreshAlways = intent.getBooleanExtra("refreshAlways", false);
            url = intent.getStringExtra("url");
            isMainPage = intent.getBooleanExtra("isMain", false);
        }

        if (url == null)
            url = ApiHelper.currentServerUrl() + AppState.mainPage;

        if (!isMainPage)
            actionBar.setDisplayHomeAsUpEnabled(true);

        webView = new WebView(getApplicationContext());
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        swipeRefresh.addView(webView);

        progressBar = findViewById(R.id.web_progress);

        // Returning true consumes long presses, so the WebView's own long-press handling does not
        // run.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Mixed-content mode and third-party cookie settings exist only from Lollipop on, hence
        // the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Page scripts reach a JsBridge bound to this activity under the name android.
        webView.addJavascriptInterface(new JsBridge(this), "android");
        webView.setWebChromeClient(new SilentWebChromeClient());
        webView.setWebViewClient(new PageWebViewClient(this, swipeRefresh, progressBar));

        // Runs last because it needs webView, progressBar and url to be set.
        onRefresh(); // load the page url
    }

    Handler backHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    backPressCount = 0;
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        String msg;

        // Code 1 only reports the outcome, while code 2 downloads pendingDownloadUrl when granted.
        // A denial shows storage-permission instructions, and other codes are ignored.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    msg = "需要重新操作，请重新操作。";
                } else {
                    msg = "请选择允许访问SD卡，或打开手机“设置”>“应用管理”>“本应用”>“权限”" +
                            "并启用存储权限，然后重新操作。";
                }
                new PromptDialog(this, R.layout.dlg_prompt,
                        new int[] { R.id.btn_yes }, "提示", msg) {
                }.show();
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ApiHelper.downloadApk(this, pendingDownloadUrl);
                    // Breaks before the dialog, so a granted download shows no prompt.
                    break;
                } else {
                    msg = "请选择允许访问SD卡，或打开手机“设置”>“应用管理”>“本应用”>“权限”" +
                            "并启用存储权限，然后重新操作。";
                }
                new PromptDialog(this, R.layout.dlg_prompt,
                        new int[] { R.id.btn_yes }, "提示", msg) {
                }.show();
                break;
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Times are in milliseconds. Example: cacheDuration 600000 and a last sync 11 minutes ago
        // give 660000 ≥ 600000, so reauthenticate runs and reloads only if the login succeeds.
        if ((System.currentTimeMillis() - AppState.lastSyncTime) >= AppState.cacheDuration)
            reauthenticate();
        else  if (refreshAlways)
            onRefresh();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate has already started the load, so these values only affect later
        // refreshes and saves.
        refreshAlways = savedInstanceState.getBoolean("refreshAlways");
        isMainPage = savedInstanceState.getBoolean("isMainPage");
        url = savedInstanceState.getString("url");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("refreshAlways", refreshAlways);
        outState.putBoolean("isMainPage", isMainPage);
        outState.putString("url", url);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        try {
            // The WebView is detached and blanked before destroy. Any exception is printed so
            // super.onDestroy still runs.
            swipeRefresh.removeView(webView);
            webView.loadUrl("about:blank");
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }
}
