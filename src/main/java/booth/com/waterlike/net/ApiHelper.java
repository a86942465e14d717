/*
 * Sends form POSTs to the current server's serverMethod_native.php through Volley queues, decodes
 * each reply as JSON and moves through AppState.servers as errors build up. Login wraps
 * postRequest: it clears WebView cookies, adds version fields to the params, and on a reply
 * carrying sId and userId stores session data in AppState and copies the captured cookies into
 * WebView. Cookie values taken from two custom response headers in parseNetworkResponse are kept
 * in AppState, sent back by getHeaders on every later request and copied to WebView by
 * syncCookies. The class also downloads and opens an APK, guarded by AppState.downloading, clears
 * saved login preferences and restarts LaunchActivity.
 */
package booth.com.waterlike.net;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import booth.com.waterlike.HttpConnector;
import booth.com.waterlike.LaunchActivity;
import booth.com.waterlike.PinnedHttpConnector;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提供对 serverMethod_native.php 的网络请求能力，包括登录请求。
 *
 * <p>请求参数由 {@link ParamMap} 构建，网络回调请使用 {@link JsonCallback}，登录请求使用 {@link ApiCallback}。
 */
public class ApiHelper {
    // 获取当前服务器 URL
    public static String currentServerUrl() {
        // Needs servers[serverIndex] to be non-null; a null slot throws NullPointerException here.
        // advanceServer only ever leaves the index on a non-null slot or on 0, and slot 0 of the
        // shown array is filled.
        return  AppState.servers[AppState.serverIndex].url;
    }

    // 将一个 Unicode 码点转换成 字符串，Character.toChars 的快捷方式
    public static String codePointToString(final int codePoint) {
        // Code points up to U+FFFF give a one-char string, and higher ones give a surrogate pair,
        // so 0x1F600 yields a string of length 2. Character.toChars throws
        // IllegalArgumentException for an invalid code point.
        return new String(Character.toChars(codePoint));
    }

    // 从网络地址下载 apk 并执行安装
    public static void downloadApk(final Activity activity, final String apkAddr) {
        try {
            // 已有下载进行中时只提示
            if (AppState.downloading) {
                Toast.makeText(activity, "下载中，请耐心等待...", Toast.LENGTH_LONG).show();
                return;
            }

            // The file name is the text after the last '/', so ".../dl/app.apk" gives "app.apk".
            // With no slash, lastIndexOf returns -1 and the whole string is used. Any query string
            // stays in the name.
            final String appName = apkAddr.substring(apkAddr.lastIndexOf('/') + 1);
            final File apkFile = new File(Environment.getExternalStoragePublicDirectory(Environment.
                                    DIRECTORY_DOWNLOADS) + "/" + appName);

            // Removing an older file of the same name lets the new download use exactly the path
            // that the receiver later rebuilds from appName.
            if (apkFile.exists()) {
                apkFile.delete();
            }

            // 创建下载请求
            final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkAddr));

            request.setDescription(appName);
            request.setTitle(appName);

            // 显示下载完成
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }

            // The destination has to match the path that apkFile checked above and that the
            // install intent opens below.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, appName);

            // 提交下载请求（提交失败时不注册监听，也不置下载中）
            final DownloadManager manager = (DownloadManager)activity.getSystemService(
                                                Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);
            AppState.downloading = true;

            Toast.makeText(activity, "正在下载（可在系统通知栏中查看）...", Toast.LENGTH_LONG).show();

            // 注册下载监听（注册在应用上，不持有 Activity）
            activity.getApplicationContext().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    try {
                        // The receiver clears the flag and unregisters itself before installing,
                        // so it acts on one completion broadcast only and a new download can start
                        // afterwards.
                        AppState.downloading = false;
                        context.unregisterReceiver(this);

                        final Intent install = new Intent(Intent.ACTION_VIEW);

                        // The context here is the application context, not an Activity, and
                        // starting an activity from it requires FLAG_ACTIVITY_NEW_TASK.
                        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        install.setDataAndType(Uri.fromFile(new File(Environment.
                                                                     getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), appName)),
                                               "application/vnd.android.package-archive");
                        context.startActivity(install);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 清除设置中保存的登录信息
    public static void clearLoginPrefs(final Context context) {
        // Preference file and key names are used exactly as written. commit writes synchronously,
        // so the four keys are gone when this returns; its boolean result is ignored.
        final SharedPreferences setting = context.getSharedPreferences("zhuansetting",
                                          Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();

        editor.remove("booth.com.waterlike.common.KEY_LOGIN_WXOPENID");
        editor.remove("booth.com.waterlike.common.KEY_LOGIN_WXUNIONID");
        editor.remove("booth.com.waterlike.common.KEY_LOGIN_ACCOUNT");
        editor.remove("booth.com.waterlike.common.KEY_LOGIN_PASSWD");
        editor.commit();
    }

    // ── ParamMap 重载 ───────────────────────────────────────

    // 发送服务器请求，由 ParamMap 构建参数
    public static void request(final Context context, final String method, final ParamMap params,
                               final ApiCallback callback) {
        try {
            // The ParamMap entries go into a new JSONObject, which requestLogin then extends with
            // appVer and pluginVer. ApiCallback.onSuccess later receives that JSONObject, not the
            // ParamMap.
            requestLogin(context, method, new JSONObject(params.getValues()), callback);
        } catch (Exception e) {
        }
    }

    // 发送服务器请求，由 ParamMap 构建参数（回调 JsonCallback）
    public static void request(final Context context, final String method, final ParamMap params,
                               final JsonCallback callback) {
        try {
            // The JSONObject is serialized into the "params" form field by postRequest.
            postRequest(context, method, new JSONObject(params.getValues()), callback);
        } catch (Exception e) {
        }
    }

    // ── 登录接口（特殊封装） ─────────────────────────────────────────────────
    public static void requestLogin(final Context context, final String method, final JSONObject params,
                                    final ApiCallback callback) {
        // 登录前先清除旧 Cookie（确保会话干净）
        clearCookies(context);

        // 把当前应用版本和插件版本放入请求参数
        try {
            // appVer is this app's versionName. If the lookup throws, the field is left out and
            // the login request still goes ahead.
            params.put("appVer", context.getPackageManager().getPackageInfo(context.getPackageName(),
                                                                            PackageManager.GET_META_DATA).versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // pluginVer is read from the package named by AppState.pluginPackage. When that
            // package is not installed, getPackageInfo throws NameNotFoundException and the field
            // is omitted.
            params.put("pluginVer", context.getPackageManager().getPackageInfo(AppState.pluginPackage,
                                                                               PackageManager.GET_META_DATA).versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 发起登录请求
        postRequest(context, method, params, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject resp) {
                try {
                    // The reply's "data" field is a string that holds JSON, so it is parsed a
                    // second time. A missing or non-object "data" throws and ends in
                    // onFailure("").
                    final JSONObject jsonResp = new JSONObject(resp.getString("data"));

                    // 登录成功：data 包含 sId 和 userId，并且回调 ApiCallback（额外携带原始 params）
                    if (jsonResp.has("sId") && jsonResp.has("userId")) {
                        // 记录最后一次登录成功的时间
                        AppState.lastSyncTime = System.currentTimeMillis();

                        // 记录 Session 会话 id
                        AppState.sessionId = jsonResp.getString("sId");

                        // 记录 userId
                        AppState.userId = jsonResp.getString("userId");

                        // 记录套餐信息
                        final JSONArray pkgs = jsonResp.optJSONArray("pkgs");

                        // The stored packages are replaced only by a non-empty array, so a login
                        // reply without pkgs keeps the earlier list.
                        if (pkgs != null && pkgs.length() > 0) {
                            AppState.packages = pkgs;
                        }

                        // 把应用的会话 Cookie 同步到 WebView 的 Cookie 管理器
                        setWebViewCookies(context);

                        // The params object passed here already carries the added appVer and
                        // pluginVer fields.
                        callback.onSuccess(params); // 成功时传入原始 params
                    // 登录失败：包含 error，comment 字段可能没有
                    } else if (jsonResp.has("error")) {
                        // 当 comment 字段不存在时，把它作为空字符传给调用方
                        String comment = "";

                        if (jsonResp.has("comment")) {
                            comment = jsonResp.getString("comment");
                        }

                        // 登录失败：有错误码 + comment 提示
                        callback.onFailureWithComment(jsonResp.getString("error"), comment);

                    // 登录失败：服务器未返回预期字段
                    } else {
                        // A data object that has neither sId plus userId nor error is reported as
                        // a failure with an empty message.
                        callback.onFailure("");
                    }

                // 解析失败：json结构不正确，会有异常抛出
                } catch (Exception e) {
                    callback.onFailure("");
                }
            }

            @Override
            public void onFailure(String error) {
                // Network errors and replies whose top level is not JSON are passed on unchanged,
                // and the session and cookie state stay untouched.
                callback.onFailure(error);
            }
        });
    }

    // ── 普通 POST 请求（非登录） ──────────────────────────────────────
    //
    // 向服务器的 serverMethod_native.php 发送 POST 请求：
    //   - method / params 字段作为表单参数传递
    //   - 返回内容解析为 JSON 后回调 onSuccess；解析失败或网络错误时回调 onFailure
    public static void postRequest(final Context context, final String method,
                                   final JSONObject params,
                                   final JsonCallback callback) {
        try {
            // 请求的表单参数
            final Map<String, String> formParams = new HashMap<String, String>();
            // StringRequest sends getParams as a URL-encoded form body, so method "login" with
            // params {"a":1} goes out as method=login&params={"a":1}, encoded.
            formParams.put("method", method);
            formParams.put("params", params.toString());

            // 获取当前服务器 URL
            final String serverUrl = currentServerUrl();

            // 通过 URL 是否以 "https:" 开头选择请求队列
            final boolean isHttps = serverUrl.startsWith("https:");

            // Each queue is created once, the first time its scheme is needed, and is then reused
            // from AppState. serverUrl is read only once, so this request stays bound to that
            // server even if advanceServer changes the index before it finishes.
            if (isHttps) {
                if (AppState.httpsQueue == null) {
                    AppState.httpsQueue = Volley.newRequestQueue(context, new PinnedHttpConnector(context));
                }

            } else {
                if (AppState.httpQueue == null) {
                    AppState.httpQueue = Volley.newRequestQueue(context, new HttpConnector());
                }

            }

            // The endpoint is appended directly to the server URL, so every server URL must end
            // with "/".
            StringRequest request = new StringRequest(Request.Method.POST, serverUrl + "serverMethod_native.php", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The failure count is reset as soon as any success response arrives, before
                    // the body is checked as JSON, so a non-JSON body still counts as a working
                    // server.
                    try {
                        // 重置错误计数
                        resetErrorCount();

                        final JSONObject resp = new JSONObject(response);

                        callback.onSuccess(resp);
                    } catch (JSONException e) {
                        callback.onFailure(e.getMessage());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // 更新服务器切换状态
                    advanceServer(context);

                    // VolleyError messages can be null, for example on timeouts, so callers can
                    // receive a null error string.
                    callback.onFailure(error.getMessage());
                }
            }) {
                @Override
                protected Response<String> parseNetworkResponse(final NetworkResponse response) {
                    // 从响应头更新保存的 Cookie
                    try {
                        // parseNetworkResponse runs on Volley's network thread before onResponse
                        // is delivered, so the header values are stored in AppState by the time
                        // the callback runs. Each value is kept exactly as received and replaces
                        // the previous one.
                        if (response.headers.containsKey("Set-Cookie-SrvId")) {
                            AppState.serverCookie = response.headers.get("Set-Cookie-SrvId");
                        }

                        if (response.headers.containsKey("Set-Cookie-PhpId")) {
                            AppState.phpCookie = response.headers.get("Set-Cookie-PhpId");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The base class decodes the body with the charset named in Content-Type and
                    // falls back to ISO-8859-1 when none is given.
                    return super.parseNetworkResponse(response);
                }

                @Override
                protected Map<String, String> getParams() {
                    // Volley calls this when it builds the body. It returns the map filled before
                    // the request was created.
                    return formParams;
                }

                // 把当前保存的 Cookie 放进每次请求的 Cookie 头中
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // super.getHeaders() 返回空表时换成新的 HashMap 再写入
                    Map<String, String> headers = super.getHeaders();
                    // With both cookies set, the result is "PHPSESSID=a; SERVERID=b". With only
                    // one set, that one is used alone, and with neither the string stays empty.
                    String combinedCookies = "";

                    if (!AppState.phpCookie.equals("")) {
                        combinedCookies = AppState.phpCookie;
                    }

                    if (!AppState.serverCookie.equals("")) {
                        if (combinedCookies.equals("")) {
                            combinedCookies = AppState.serverCookie;
                        } else {
                            combinedCookies += "; " + AppState.serverCookie;
                        }
                    }

                    // With no cookies, the base headers are returned untouched. The base Request
                    // returns an immutable empty map, so a fresh HashMap is made before anything
                    // is added.
                    if (combinedCookies.equals("")) {
                        return headers;

                    } else if (headers == null || headers.equals(Collections.emptyMap())) {
                        headers = new HashMap<String, String>();
                    }

                    // An existing Cookie header gets the saved cookies appended with "; " instead
                    // of being replaced.
                    if (headers.containsKey("Cookie")) {
                        headers.put("Cookie", headers.get("Cookie") + "; " + combinedCookies);
                    } else {
                        headers.put("Cookie", combinedCookies);
                    }

                    return headers;
                }
            };

            // The queue chosen here matches the one created above for the same isHttps value.
            if (isHttps) {
                AppState.httpsQueue.add(request);
            } else {
                AppState.httpQueue.add(request);
            }
        } catch (Exception e) {
        }
    }

    // 把服务端返回的 Cookie 写入 WebView 的 Cookie 管理器
    public static void syncCookies(final CookieManager manager) {
        // Each non-empty saved value is set as its own cookie string for the URL of the server
        // selected at call time.
        if (!AppState.phpCookie.equals("")) {
            manager.setCookie(currentServerUrl(), AppState.phpCookie);
        }

        if (!AppState.serverCookie.equals("")) {
            manager.setCookie(currentServerUrl(), AppState.serverCookie);
        }

    }

    // 重置当前服务器的错误计数
    public static void resetErrorCount() {
        // Only the entry at the current index is reset. Other servers keep their counts.
        AppState.servers[AppState.serverIndex].failures = 0;
    }

    // 清除所有 Cookie
    public static void clearCookies(final Context context) {
        // From Lollipop on, CookieManager manages its own storage: removeAllCookies(null) clears
        // without a completion callback, and flush writes the change out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final CookieManager cookieManager = CookieManager.getInstance();

            // 清除服务器的旧 Cookie
            cookieManager.removeAllCookies(null);
            cookieManager.flush();

        } else {
            // Before Lollipop, CookieSyncManager must be created before CookieManager is used, and
            // sync pushes the removal to storage.
            final CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
            cookieSyncManager.startSync();

            final CookieManager cookieManager = CookieManager.getInstance();

            // 清除服务器的旧 Cookie
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();

            cookieSyncManager.stopSync();
            cookieSyncManager.sync();
        }
    }

    // 把当前的应用会话 Cookie 设置给 WebView 的 Cookie 管理器
    public static void setWebViewCookies(final Context context) {
        // Uses the same version split as clearCookies, but adds the saved cookies instead of
        // removing them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final CookieManager cookieManager = CookieManager.getInstance();

            // 把当前登录的会话 id 同步到浏览器的 Cookie 管理器
            syncCookies(cookieManager);
            cookieManager.flush();
        } else {
            final CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
            cookieSyncManager.startSync();

            // 把当前的应用会话 id 设置给 WebView
            syncCookies(CookieManager.getInstance());

            cookieSyncManager.stopSync();
            cookieSyncManager.sync();
        }
    }

    // 请求出错时调用：累加当前服务器的失败次数，达到上限后切换到下一台
    // 策略：跳过 null 占位寻找下一台；若没有则回到列表开头
    public static void advanceServer(final Context context) {
        // With the shown list, index 0 allows 2 failures: the first error leaves failures at 1,
        // and the second resets it and moves to 1. Index 1 moves after one error, skips null slot
        // 2 and lands on 3. An error at 5 skips null slot 6, reaches 7, which equals the length,
        // and wraps to 0.
        AppState.servers[AppState.serverIndex].failures++;

        if (AppState.servers[AppState.serverIndex].failures >= AppState.servers[AppState.serverIndex].maxFailures) {
            AppState.servers[AppState.serverIndex].failures = 0;
            AppState.serverIndex++;

            // 跳过 null 占位符
            while (AppState.serverIndex < AppState.servers.length
                   && AppState.servers[AppState.serverIndex] == null) {
                ++AppState.serverIndex;
            }

            // 超出列表末尾，重置到开头
            if (AppState.serverIndex >= AppState.servers.length) {
                AppState.serverIndex = 0;
            }
        }
    }

    // ── 打开LaunchActivity进入首页 ────────────────────────────────────────────────
    public static void openLaunchActivity(final Context context) {
        // The intent is built from the application context, so any Context works as the caller.
        final Intent intent = new Intent(context.getApplicationContext(), LaunchActivity.class);

        // NEW_TASK together with CLEAR_TASK ends the existing task, so LaunchActivity becomes the
        // root of a fresh task and Back cannot return to earlier screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    // ── 回调接口 ────────────────────────────────────────────────────

    // 登录结果回调：成功携带原始 JSONObject params，
    // 失败提供 error 与可选 comment。
    public interface ApiCallback {
        // 登录成功，携带登录请求原始 params
        void onSuccess(JSONObject loginParams);

        // 登录失败（含 comment 额外提示）
        void onFailureWithComment(String error, String comment);

        // 登录失败：error 为错误信息（可能为空）
        void onFailure(String error);

    }

    // JSON 请求结果回调接口（普通请求使用）
    public interface JsonCallback {
        // 请求成功，返回解析后的 JSONObject
        void onSuccess(JSONObject response);

        // 请求失败，error 为错误信息
        void onFailure(String error);
    }
}
