/*
 * Exercises ApiHelper against a local StubServer: the session cookie round trip to both the server
 * and the WebView cookie store, moving through the server list after failures, how login answers
 * without a session are reported, and acceptance or refusal of HTTPS servers by certificate. post
 * sends one postRequest and drives the main looper until the shared Callback records an outcome.
 */
package booth.com.waterlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import booth.com.waterlike.net.ApiHelper;
import booth.com.waterlike.net.AppState;
import booth.com.waterlike.stubs.StubServer;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;

public class ApiHelperTest extends AppTestBase {
    private Callback post(String method) {
        final Callback callback = new Callback();
        ApiHelper.postRequest(app, method, new JSONObject(), callback);
        await(() -> callback.result != null);
        return callback;
    }

    /**
     * Binding to port 0 picks a free port, and closing it at once leaves nothing listening, so
     * requests to this URL are refused right away.
     */
    private static String closedServerUrl() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return "http://127.0.0.1:" + socket.getLocalPort() + "/";
    }

    @Test
    public void sessionCookiesAreSentBackAndGivenToWebView() throws Exception {
        loginWithPackages();
        post("getAppData");

        String sent = server.cookies.get(server.cookies.size() - 1);
        // The regex requires both cookies in this order, as sent on the last request.
        assertTrue(sent, sent.matches("PHPSESSID=\\w+; SERVERID=stub\\d+"));
        String webCookies = CookieManager.getInstance().getCookie(server.url());
        assertNotNull(webCookies);
        assertTrue(webCookies, webCookies.contains(AppState.phpCookie) && webCookies.contains(AppState.serverCookie));
    }

    @Test
    public void failedRequestsMoveThroughServers() throws Exception {
        // The arguments are priority, maxFailures and url. This entry tolerates two failures, the
        // third entry one, and the null slot sits between them.
        AppState.ServerEntry twice = new AppState.ServerEntry(1, 2, closedServerUrl());
        useServers(twice, null, new AppState.ServerEntry(1, 1, closedServerUrl()));

        // Trace: the first failure leaves twice at 1 of 2, so the index stays 0. The second
        // reaches 2, so the index skips the null slot to 2 and twice's counter is reset. The third
        // fails the one-failure entry and wraps the index back to 0.
        assertEquals("failure", post("getAppData").result);
        assertEquals(0, AppState.serverIndex);
        assertEquals("failure", post("getAppData").result);
        assertEquals(2, AppState.serverIndex); // the empty slot is skipped
        assertEquals(0, twice.failures);
        post("getAppData");
        assertEquals(0, AppState.serverIndex); // past the end: back to the start

        AppState.ServerEntry live = new AppState.ServerEntry(1, 2, server.url());
        // A success must clear a failure count left from before.
        live.failures = 1;
        useServers(live);
        assertEquals("success", post("getAppData").result);
        assertEquals(0, live.failures);
    }

    @Test
    public void loginAnswersWithoutSessionAreFailures() throws Exception {
        // an error without comment hands on an empty comment
        assertEquals("参数错误|", requestLogin("login", new JSONObject().put("mobile", "13800000000")));

        // neither sId/userId nor error: a plain failure
        assertEquals("failure", requestLogin("getAppData", new JSONObject()));
    }

    @Test
    public void loginAnswerWithoutPackagesIsSuccess() throws Exception {
        // The two nulls are the WeChat openid and unionid. No packages are added, unlike
        // loginWithPackages.
        server.addUser("13800000000", "secret", null, null);
        assertEquals("success", requestLogin("login", new JSONObject().put("mobile", "13800000000").put("pass", "secret")));
        assertNull(AppState.packages);
    }

    @Test
    public void httpsServerWithShippedCertificateIsTrusted() throws Exception {
        // The stub serves the key pair in stubs/server.p12, which the pinned connector is expected
        // to accept.
        StubServer https = new StubServer("stubs/server.p12");
        try {
            useServers(new AppState.ServerEntry(1, 2, https.url()));
            assertEquals("success", post("getAppData").result);
            assertEquals("getAppData", https.methods.get(0));
        } finally {
            https.stop();
        }
    }

    @Test
    public void httpsServerWithOtherCertificateIsRefused() throws Exception {
        StubServer https = new StubServer("stubs/other.p12");
        try {
            AppState.ServerEntry entry = new AppState.ServerEntry(1, 2, https.url());
            useServers(entry);
            assertEquals("failure", post("getAppData").result);
            // A refused handshake counts as one failure on the entry, and no method name reaches
            // the server.
            assertEquals(1, entry.failures);
            assertTrue(https.methods.isEmpty());
        } finally {
            https.stop();
        }
    }
}
