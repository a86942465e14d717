/*
 * Checks where LaunchActivity goes after startup. Saved account credentials or saved WeChat ids
 * lead to a login and the main WebActivity. Nothing saved leads to WXEntryActivity without a
 * message. A rejected saved login leads to WXEntryActivity carrying the server's error as msgTitle
 * and msgPrompt. The first case also checks that getAppData values reach AppState and the
 * preferences.
 */
package booth.com.waterlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;

import booth.com.waterlike.net.AppState;
import booth.com.waterlike.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchActivityTest extends AppTestBase {
    @Before
    public void backupDomain() throws Exception {
        // the built-in https servers can't be reached here: the saved backup domain is the stand-in
        useBuiltInServers();
        // With the built-in servers unreachable, only this saved backup domain leads to the stub.
        prefs().edit().putString("booth.com.waterlike.common.KEY_BACKUP_DOMAINS", server.url()).commit();
        // The app data advertises the stub as backup domain ("bds") and a QQ group number, both
        // expected in the preferences after launch.
        server.appData.put("bds", server.url()).put("qqgrp", "123456789");
    }

    /**
     * elapsed is an out parameter: the uptime between setup and the next started activity, which
     * Robolectric's clock advances as the looper is idled.
     */
    private Intent launch(long[] elapsed) {
        long start = SystemClock.uptimeMillis();
        Robolectric.buildActivity(LaunchActivity.class).setup();
        Intent next = awaitStartedActivity();
        elapsed[0] = SystemClock.uptimeMillis() - start;
        return next;
    }

    @Test
    public void savedAccountOpensMainPage() throws Exception {
        server.addUser("13800000000", "secret", null, null);
        prefs().edit().putString("booth.com.waterlike.common.KEY_LOGIN_ACCOUNT", "13800000000")
                .putString("booth.com.waterlike.common.KEY_LOGIN_PASSWD", "secret").commit();

        long[] elapsed = { 0 };
        Intent next = launch(elapsed);

        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.url() + "main.php", next.getStringExtra("url"));
        assertTrue(next.getBooleanExtra("isMain", false));
        // The main page is started no sooner than 1000 ms after setup, even though the stub
        // answers at once.
        assertTrue(elapsed[0] >= 1000);
        assertTrue(server.methods.contains("login"));
        assertEquals(server.appData.getString("apd"), AppState.wxAppId);
        assertEquals(server.appData.getString("aps"), AppState.wxAppSecret);
        // 30 minutes, that is 1,800,000 ms.
        assertEquals(30 * 60 * 1000L, AppState.cacheDuration);
        assertEquals("booth.com.waterlike.plugin", AppState.pluginPackage);
        assertEquals("123456789", prefs().getString("booth.com.waterlike.common.KEY_ADD_QQ_GROUP", null));
        assertEquals(server.url(), prefs().getString("booth.com.waterlike.common.KEY_BACKUP_DOMAINS", null));
    }

    @Test
    public void savedWeChatIdsLogInWithWxLogin() {
        server.addUser("13900000000", "secret", "openid-1", "unionid-1");
        prefs().edit().putString("booth.com.waterlike.common.KEY_LOGIN_WXOPENID", "openid-1")
                .putString("booth.com.waterlike.common.KEY_LOGIN_WXUNIONID", "unionid-1").commit();

        Intent next = launch(new long[1]);

        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(server.methods.contains("wxLogin"));
    }

    @Test
    public void nothingSavedOpensLoginScreenWithoutMessage() {
        Intent next = launch(new long[1]);

        assertEquals(WXEntryActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.hasExtra("msgTitle"));
        // With nothing saved, no login request is sent at all.
        assertFalse(server.methods.contains("login"));
    }

    @Test
    public void failedSavedLoginOpensLoginScreenWithServersError() {
        server.addUser("13800000000", "secret", null, null);
        prefs().edit().putString("booth.com.waterlike.common.KEY_LOGIN_ACCOUNT", "13800000000")
                .putString("booth.com.waterlike.common.KEY_LOGIN_PASSWD", "wrong").commit();

        Intent next = launch(new long[1]);

        assertEquals(WXEntryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("登录失败", next.getStringExtra("msgTitle"));
        assertEquals("手机号或密码错误", next.getStringExtra("msgPrompt"));
    }
}
