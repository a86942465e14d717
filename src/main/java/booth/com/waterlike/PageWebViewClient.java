/*
 * Connects WebView load events to the activity's loading UI. A finished load and a failed one both
 * hide the progress bar and re-enable pull-to-refresh, which WebActivity disables while a page
 * loads. A failure also shows a toast.
 */
package booth.com.waterlike;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

// 页面加载结束（或失败）时隐藏进度条，重新打开下拉刷新
public class PageWebViewClient extends WebViewClient {
    private final Activity activity;
    private final SwipeRefreshLayout swipeRefresh;
    private final ProgressBar progressBar;

    public PageWebViewClient(Activity activity, SwipeRefreshLayout swipeRefresh, ProgressBar progressBar) {
        this.activity = activity;
        this.swipeRefresh = swipeRefresh;
        this.progressBar = progressBar;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setEnabled(true);
    }

    /**
     * This four-argument error callback does the same cleanup as onPageFinished, plus the toast,
     * and does not call super.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setEnabled(true);
        Toast.makeText(activity, "页面加载失败，请下拉刷新", Toast.LENGTH_SHORT).show();
    }
}
