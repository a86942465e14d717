/*
 * Exercises LoginActivity against the stub user 13800000000/secret. A correct login opens the main
 * page and finishes the screen. The checkbox decides between saving account and password and
 * clearing every saved login, including WeChat ids. A wrong password shows the server's error in a
 * prompt and hides progress. The other two cases cover the forgot-password page and the up arrow.
 */
package booth.com.waterlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LoginActivityTest extends AppTestBase {
    private LoginActivity activity;

    @Before
    public void open() {
        server.addUser("13800000000", "secret", null, null);
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Fills both fields and the save box, then calls onLogin with a null view. The progress view
     * must turn visible before any answer arrives.
     */
    private void login(String account, String password, boolean save) {
        ((EditText) activity.findViewById(R.id.account)).setText(account);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        ((CheckBox) activity.findViewById(R.id.checkBox)).setChecked(save);
        activity.onLogin(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_progress).getVisibility());
    }

    private void assertMainPageOpened() {
        Intent next = awaitStartedActivity();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.url() + "main.php", next.getStringExtra("url"));
        assertTrue(next.getBooleanExtra("isMain", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginWithBoxCheckedSavesAccount() {
        login("13800000000", "secret", true);

        assertMainPageOpened();
        assertEquals("13800000000", prefs().getString("booth.com.waterlike.common.KEY_LOGIN_ACCOUNT", null));
        assertEquals("secret", prefs().getString("booth.com.waterlike.common.KEY_LOGIN_PASSWD", null));
    }

    @Test
    public void loginWithBoxUncheckedClearsSavedLogins() {
        prefs().edit().putString("booth.com.waterlike.common.KEY_LOGIN_WXOPENID", "old")
                .putString("booth.com.waterlike.common.KEY_LOGIN_ACCOUNT", "old").commit();

        login("13800000000", "secret", false);

        assertMainPageOpened();
        // An unchecked box also removes WeChat ids saved earlier, not only the account.
        assertNull(prefs().getString("booth.com.waterlike.common.KEY_LOGIN_WXOPENID", null));
        assertNull(prefs().getString("booth.com.waterlike.common.KEY_LOGIN_ACCOUNT", null));
    }

    @Test
    public void wrongPasswordShowsServersErrorInPromptDialog() {
        login("13800000000", "wrong", true);
        // The prompt appears only after the network answer, so the looper is pumped until it
        // shows.
        await(() -> ShadowDialog.getLatestDialog() != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("登录失败", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("手机号或密码错误", ((TextView) dialog.findViewById(R.id.prompt)).getText().toString());
        // After the error, progress is hidden and the screen stays open for another try.
        assertEquals(View.GONE, activity.findViewById(R.id.login_progress).getVisibility());
        assertFalse(activity.isFinishing());

        dialog.findViewById(R.id.btn_yes).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void forgotPasswordOpensResetPage() {
        activity.onForgotPasswd(null);

        // This page opens synchronously, so no await is needed.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.url() + "retrievePasswd.php", next.getStringExtra("url"));
    }

    @Test
    public void upArrowGoesBack() {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
