/*
 * Robolectric tests for WXEntryActivity: opening it with message extras, pressing its two login
 * buttons, and passing it WeChat auth responses whose codes are exchanged against the test server.
 * Before each test, the WeChat settings in AppState are taken from what the server publishes.
 * Helpers open the activity, build an allowed response and wait for the prompt dialog.
 */
package booth.com.waterlike.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import booth.com.waterlike.AppTestBase;
import booth.com.waterlike.LoginActivity;
import booth.com.waterlike.R;
import booth.com.waterlike.WebActivity;
import booth.com.waterlike.net.AppState;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class WXEntryActivityTest extends AppTestBase {
    @Before
    public void weChatSettings() throws Exception {
        // as getAppData hands them out at launch
        AppState.wxAppId = server.appData.getString("apd");
        AppState.wxAppSecret = server.appData.getString("aps");
        AppState.wxApiUrl = server.url();
    }

    private WXEntryActivity open(Intent intent) {
        // setup() drives the activity through create, start and resume, and get() returns the live
        // instance so tests can call its handlers directly.
        return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
    }

    // WeChat's answer after the user allowed the login
    private static SendAuth.Resp allowed(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = code;
        return resp;
    }

    private static void assertPrompt(String title, String prompt) {
        // The prompt can appear only after background work, so the check first waits for any
        // dialog; it then reads the latest one, so an earlier dialog would not be checked.
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals(prompt, ((TextView) dialog.findViewById(R.id.prompt)).getText().toString());
    }

    @Test
    public void showsGivenMessage() {
        open(new Intent(app, WXEntryActivity.class).putExtra("msgTitle", "错误").putExtra("msgPrompt", "登录失败"));
        assertPrompt("错误", "登录失败");
    }

    @Test
    public void buttonsOpenAccountLoginOrAskForWeChat() {
        WXEntryActivity activity = open(new Intent(app, WXEntryActivity.class));
        // Both handlers receive null as their View, so this relies on neither reading it.
        activity.onAccountLogin(null);
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        activity.onWxLogin(null);
        // No WeChat app is installed under Robolectric, so pressing the WeChat button gives this
        // toast instead of starting a login.
        assertEquals("您还没有安装微信", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weChatCodeOfKnownUserSavesIdsAndOpensMainPage() {
        server.addUser("13800000000", "secret", "openid-1", "unionid-1");
        WXEntryActivity activity = open(new Intent(app, WXEntryActivity.class));

        // issueCode ties the code to openid-1 and unionid-1, which match the user added above.
        activity.onResp(allowed(server.issueCode("openid-1", "unionid-1")));

        Intent next = awaitStartedActivity();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.url() + "main.php", next.getStringExtra("url"));
        assertTrue(next.getBooleanExtra("isMain", false));
        assertTrue(activity.isFinishing());
        assertEquals("openid-1", prefs().getString("booth.com.waterlike.common.KEY_LOGIN_WXOPENID", null));
        assertEquals("unionid-1", prefs().getString("booth.com.waterlike.common.KEY_LOGIN_WXUNIONID", null));
        // Only the last recorded method is checked, so this shows that wxLogin was the final call
        // the server received.
        assertEquals("wxLogin", server.methods.get(server.methods.size() - 1));
    }

    @Test
    public void weChatIdsUnknownToServerShowServersError() {
        WXEntryActivity activity = open(new Intent(app, WXEntryActivity.class));
        // The code is valid, but no user is bound to these ids, so the server's comment text
        // becomes the prompt.
        activity.onResp(allowed(server.issueCode("openid-x", "unionid-x")));
        assertPrompt("登录失败", "该微信尚未绑定账号");
    }

    @Test
    public void wrongCodeIsALoginFailure() {
        WXEntryActivity activity = open(new Intent(app, WXEntryActivity.class));
        // The code was never issued, so the exchange fails, and the expected prompt uses the app's
        // own strings instead of any text from the server.
        activity.onResp(allowed("not-issued"));
        assertPrompt(app.getString(R.string.error), app.getString(R.string.login_failed));
    }
}
