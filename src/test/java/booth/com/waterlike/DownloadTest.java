/*
 * Drives JsBridge.downloadApk inside a WebActivity opened on the main page after a login. With
 * storage permission, one DownloadManager request is queued, a repeat call only shows a waiting
 * toast, and the DOWNLOAD_COMPLETE broadcast opens the APK installer and clears
 * AppState.downloading. Without permission, the bridge asks with request code 2 and keeps the URL.
 * The activity's permission result then either starts the download or shows a prompt.
 */
package booth.com.waterlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import booth.com.waterlike.net.AppState;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends AppTestBase {
    private static final String[] STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
    private WebActivity activity;
    private JsBridge bridge;
    private String apkUrl;

    @Before
    public void openMainPage() throws Exception {
        // WebActivity sends pages without a session back to LaunchActivity (see WebActivityTest),
        // so a login comes first.
        loginWithPackages();
        Intent intent = new Intent(app, WebActivity.class).putExtra("url", server.url() + "main.php")
                .putExtra("isMain", true);
        activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        bridge = new JsBridge(activity);
        apkUrl = server.url() + "waterlike.apk";
    }

    private ShadowDownloadManager downloads() {
        // Robolectric's shadow DownloadManager records enqueued requests, so tests can count and
        // inspect them.
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private void assertDownloadStarted() {
        assertEquals(1, downloads().getRequestCount());
        assertEquals(apkUrl, shadowOf(downloads().getRequest(0)).getUri().toString());
        assertEquals("正在下载（可在系统通知栏中查看）...", ShadowToast.getTextOfLatestToast());
        assertTrue(AppState.downloading);
    }

    @Test
    public void downloadWithPermissionInstallsWhenComplete() {
        shadowOf(app).grantPermissions(STORAGE);
        bridge.downloadApk(apkUrl);
        // Runs whatever the bridge posted to the main looper before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertDownloadStarted();

        // AppState.downloading is still true, so no second request may be queued.
        bridge.downloadApk(apkUrl);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, downloads().getRequestCount());
        assertEquals("下载中，请耐心等待...", ShadowToast.getTextOfLatestToast());

        // The completion broadcast is what makes the app start the installer intent checked below.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("/waterlike.apk"));
        assertFalse(AppState.downloading);
    }

    @Test
    public void downloadWithoutPermissionAsksFirst() {
        bridge.downloadApk(apkUrl);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, asked.requestCode);
        assertEquals(apkUrl, activity.pendingDownloadUrl);
        // Until the permission is answered the URL is only kept on the activity.
        assertEquals(0, downloads().getRequestCount());

        // Permission is granted in the shadow before the result is delivered, so any check made
        // while starting the download sees it.
        shadowOf(app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(2, STORAGE, new int[] { PackageManager.PERMISSION_GRANTED });
        assertDownloadStarted();
    }

    @Test
    public void refusedPermissionShowsPrompt() {
        bridge.downloadApk(apkUrl);
        shadowOf(Looper.getMainLooper()).idle();
        // With a denial, a dialog titled "提示" appears and nothing is queued.
        activity.onRequestPermissionsResult(2, STORAGE, new int[] { PackageManager.PERMISSION_DENIED });

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("提示", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals(0, downloads().getRequestCount());
    }
}
