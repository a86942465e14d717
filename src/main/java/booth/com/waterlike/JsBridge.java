/*
 * Lets page JavaScript start an update download. The work hops to the UI thread, where it either
 * hands the URL to ApiHelper at once or first asks for storage write permission, leaving the URL
 * on the activity for the permission result.
 */
package booth.com.waterlike;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.webkit.JavascriptInterface;

import booth.com.waterlike.net.ApiHelper;

// 网页中的 JS 对象 android
public class JsBridge {
    private final WebActivity activity;

    public JsBridge(WebActivity activity) {
        this.activity = activity;
    }

    // 下载更新的 apk；没有存储权限时先申请（请求码 2，结果由 WebActivity.onRequestPermissionsResult 处理）
    @JavascriptInterface
    public void downloadApk(final String url) {
        // Methods marked @JavascriptInterface are called on a WebView-owned thread, so the
        // permission check, the activity field and the request are all done on the UI thread
        // instead.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    ApiHelper.downloadApk(activity, url);
                } else {
                    // The URL is stored before asking, so the result handler can pick it up. A
                    // second call made before the answer replaces it.
                    activity.pendingDownloadUrl = url;
                    ActivityCompat.requestPermissions(activity,
                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
                }
            }
        });
    }
}
