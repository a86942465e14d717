/*
 * Exercises WebActivity. On the main page it checks loading with the "android" JsBridge and the
 * progress and refresh states driven by PageWebViewClient, plus the double-back exit. Other pages
 * leave on the first back press and have an up arrow. Without a session, pages other than the
 * reset page go back to LaunchActivity. On restart, a page reloads after the session length or
 * when refreshAlways is set. Saved state keeps url, isMain and refreshAlways.
 */
package booth.com.waterlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;

import booth.com.waterlike.net.AppState;
import booth.com.waterlike.net.ParamMap;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class WebActivityTest extends AppTestBase {
    private ActivityController<WebActivity> open(String page, boolean isMain, boolean refreshAlways) {
        Intent intent = new Intent(app, WebActivity.class).putExtra("url", server.url() + page)
                .putExtra("isMain", isMain).putExtra("refreshAlways", refreshAlways);
        return Robolectric.buildActivity(WebActivity.class, intent).setup();
    }

    /**
     * The WebView is found among the refresh layout's direct children. The test fails if there is
     * none.
     */
    private static WebView webView(WebActivity activity) {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        for (int i = 0; i < swipe.getChildCount(); i++)
            if (swipe.getChildAt(i) instanceof WebView)
                return (WebView) swipe.getChildAt(i);
        throw new AssertionError("no WebView");
    }

    // the page is loaded again after this
    private static boolean reloads(WebActivity activity, Runnable action) {
        WebView web = webView(activity);
        String url = shadowOf(web).getLastLoadedUrl();
        // Loading about:blank first means the original URL can only be the last load again if the
        // action loaded it anew.
        web.loadUrl("about:blank");
        action.run();
        return url.equals(shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void mainPageLoadsWithBridgeAndRefreshes() throws Exception {
        loginWithPackages();
        final WebActivity activity = open("main.php", true, false).get();
        WebView web = webView(activity);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        View progress = activity.findViewById(R.id.web_progress);

        assertEquals(server.url() + "main.php", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getJavascriptInterface("android") instanceof JsBridge);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // While the page loads, progress is shown and pull-to-refresh is off.
        assertFalse(swipe.isEnabled());

        shadowOf(web).getWebViewClient().onPageFinished(web, server.url() + "main.php");
        assertEquals(View.GONE, progress.getVisibility());
        assertTrue(swipe.isEnabled());

        assertTrue(reloads(activity, activity::onRefresh));
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The WebView client is called directly, the same way onPageFinished is above.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR", server.url() + "main.php");
        assertEquals(View.GONE, progress.getVisibility());
        assertTrue(swipe.isEnabled());
        assertEquals("页面加载失败，请下拉刷新", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backOnMainPageMustBePressedTwiceWithinTwoSeconds() throws Exception {
        loginWithPackages();
        WebActivity activity = open("main.php", true, false).get();

        activity.onBackPressed();
        assertEquals(app.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The first back shows the toast. After 2000 ms the next back counts as a first press
        // again and only warns, and the third, made at once, finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherPagesLeaveAtOnceAndHaveUpArrow() throws Exception {
        loginWithPackages();
        WebActivity activity = open("news.php", false, false).get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        activity = open("news.php", false, false).get();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutSessionPagesGoBackToLaunchExceptResetPage() {
        // The reset page is reachable without a session, so nothing else is started.
        open("retrievePasswd.php", false, false);
        assertNull(shadowOf(app).getNextStartedActivity());

        open("main.php", true, false);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void restartAfterSessionLengthLogsInAgainAndReloads() throws Exception {
        loginWithPackages();
        AppState.paramsCache = new ParamMap().put("method", "login")
                .put("params", new JSONObject().put("mobile", "13800000000").put("pass", "secret"));
        final ActivityController<WebActivity> controller = open("main.php", true, false);
        // lastSyncTime is set exactly cacheDuration ago, which must count as expired.
        AppState.lastSyncTime = System.currentTimeMillis() - AppState.cacheDuration;
        // The number of requests seen so far, so the next recorded method can be checked.
        final int logins = server.methods.size();

        assertTrue(reloads(controller.get(), () -> {
            controller.pause().stop().restart();
            // Waits until lastSyncTime is refreshed within the last minute, meaning the replayed
            // login from paramsCache has completed.
            await(() -> AppState.lastSyncTime > System.currentTimeMillis() - 60000);
        }));
        assertEquals("login", server.methods.get(logins));
    }

    @Test
    public void restartWithinSessionReloadsOnlyWhenRefreshAlways() throws Exception {
        loginWithPackages();
        final ActivityController<WebActivity> always = open("news.php", false, true);
        assertTrue(reloads(always.get(), () -> always.pause().stop().restart()));

        final ActivityController<WebActivity> plain = open("news.php", false, false);
        assertFalse(reloads(plain.get(), () -> plain.pause().stop().restart()));
    }

    @Test
    public void savedStateKeepsUrlMainAndRefreshAlways() throws Exception {
        loginWithPackages();
        Bundle state = new Bundle();
        // isMain is set on a non-main page. After restoring, back must not finish and restart must
        // reload, which proves that both flags came from the bundle.
        open("news.php", true, true).saveInstanceState(state);

        // The intent carries no extras, so url, isMain and refreshAlways can only come from the
        // saved state.
        ActivityController<WebActivity> restored =
                Robolectric.buildActivity(WebActivity.class, new Intent(app, WebActivity.class)).setup(state);
        final WebActivity activity = restored.get();
        assertEquals(server.url() + "news.php", shadowOf(webView(activity)).getLastLoadedUrl());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertTrue(reloads(activity, () -> restored.pause().stop().restart()));
    }
}
