/*
 * Base class for the Robolectric tests. Before each test it clears every AppState static touched
 * by the app, starts a fresh plain-HTTP StubServer and makes it the only server; after each test
 * it stops that server. Subclasses use the helpers to swap the server list, read the app's
 * preferences file, pump the main looper until a condition holds, and log in through
 * ApiHelper.requestLogin, whose outcome Callback records as a short string.
 */
package booth.com.waterlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import booth.com.waterlike.net.ApiHelper;
import booth.com.waterlike.net.AppState;
import booth.com.waterlike.stubs.StubServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Starts the server stand-in (stubs/) and resets the app's static state before each test.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * A shallow copy of AppState.servers, taken the first time a test starts and before useServers
     * replaces the list. useBuiltInServers copies each entry again, so failure counts from earlier
     * tests are not carried over.
     */
    private static AppState.ServerEntry[] builtInServers;

    protected Application app;
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        if (builtInServers == null)
            builtInServers = AppState.servers.clone();
        // Each test starts with no session, cookies, cache, packages, download flag or queues.
        // Nulled queues are rebuilt on first use, as exchangeCode does for httpQueue.
        AppState.serverIndex = 0;
        AppState.packages = null;
        AppState.paramsCache = null;
        AppState.httpsQueue = null;
        AppState.httpQueue = null;
        AppState.downloading = false;
        AppState.phpCookie = "";
        AppState.serverCookie = "";
        AppState.lastSyncTime = 0;

        app = RuntimeEnvironment.getApplication();
        // A null key store path gives plain HTTP. ApiHelperTest passes a .p12 path to get an HTTPS
        // server.
        server = new StubServer(null);
        // Priority 1 with a single allowed failure.
        useServers(new AppState.ServerEntry(1, 1, server.url()));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // the app's own list of servers, as the first launch finds it
    protected static void useBuiltInServers() {
        AppState.ServerEntry[] servers = new AppState.ServerEntry[builtInServers.length];
        for (int i = 0; i < servers.length; i++)
            if (builtInServers[i] != null)
                servers[i] = new AppState.ServerEntry(builtInServers[i].priority, builtInServers[i].maxFailures,
                        builtInServers[i].url);
        AppState.servers = servers;
    }

    protected static void useServers(AppState.ServerEntry... servers) {
        AppState.servers = servers;
        // The index goes back to 0 so the first entry of the new list is tried first.
        AppState.serverIndex = 0;
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("zhuansetting", Context.MODE_PRIVATE);
    }

    // Volley answers on the main looper: run it until done, 20 s at the most
    protected static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            // Robolectric's main looper only runs posted work when told to, so each pass advances
            // it 10 ms to deliver Volley responses. The real sleep gives Volley's network threads
            // time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected Intent awaitStartedActivity() {
        // peek waits without consuming the intent; get then removes it, so a later call sees the
        // next started activity.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    // a user with packages, logged in through ApiHelper as the app does
    protected void loginWithPackages() throws Exception {
        // The user gets one package, "basic", so the login answer carries packages.
        server.addUser("13800000000", "secret", null, null).pkgs.put("basic");
        assertEquals("success", requestLogin("login", new JSONObject().put("mobile", "13800000000").put("pass", "secret")));
    }

    // what ApiHelper.requestLogin answered
    protected String requestLogin(String method, JSONObject params) {
        final Callback callback = new Callback();
        ApiHelper.requestLogin(app, method, params, callback);
        await(() -> callback.result != null);
        return callback.result;
    }

    // records what a login answered
    protected static class Callback implements ApiHelper.ApiCallback, ApiHelper.JsonCallback {
        String result;

        @Override
        public void onSuccess(JSONObject response) {
            result = "success";
        }

        @Override
        public void onFailureWithComment(String error, String comment) {
            result = error + "|" + comment;
        }

        @Override
        public void onFailure(String error) {
            result = "failure";
        }
    }
}
