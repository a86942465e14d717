package booth.com.waterlike.net;

import com.android.volley.RequestQueue;

import org.json.JSONArray;

// 全局应用状态
//
// ── 服务器切换策略 ────────────────────────────────────────────────
//   每台服务器携带一个 priority 和 maxFailures（该台连续失败几次后切换）。
//   - failures 在当前服务器每次请求出错时加 1。
//   - 当 failures >= maxFailures 时，切换到列表中的下一台（跳过 null，到末尾后回到开头）。
//   - 请求成功返回时重置 failures 为 0。
public class AppState {

    // ── 内部服务器条目 ─────────────────────────────────────────────
    public static class ServerEntry {
        public int failures;

        public ServerEntry(final int _priority, final int _max, final String _url) {
            priority = _priority;
            maxFailures = _max;
            failures = 0;
            url = _url;
        }

        public int priority;
        public int maxFailures;
        public String url;
    }

    // ── 服务器列表（逐台尝试，每台失败 maxFailures 次后跳到下一台）──
    public static ServerEntry[] servers = new ServerEntry[] {
        new ServerEntry(1, 2, "https://api.service.example/"), // priority 1, 2次失败后跳走
        new ServerEntry(1, 1, "https://api.service.example/"), // priority 1, 1次失败后跳走
        null,
        new ServerEntry(1, 1, "https://api1.service.example/"), // priority 1, 1次失败后跳走
        null,
        new ServerEntry(1, 1, "https://api2.service.example/"), // priority 1, 1次失败后跳走
        null,
    };

    // 当前使用的服务器索引
    public static int serverIndex = 0;

    // 已登录用户 ID
    public static String userId = "";

    // 已登录用户 session_id
    public static String sessionId = "";

    // APP KEY
    public static String appKey = "";

    // 套餐（登录接口返回的 pkgs）
    public static JSONArray packages = null;

    public static int retryCount = 0;

    public static String wxAppId = "";

    public static String wxAppSecret = "";

    // 从服务器返回的 PHPSESSID Cookie（保存用于注入 WebView）
    public static String phpCookie = "";
    public static String phpCookiePrefix = "PHPSESSID=";

    // 从服务器返回的 SERVERID Cookie
    public static String serverCookie = "";
    public static String serverCookiePrefix = "SERVERID=";

    // 时长：一天（毫秒）
    public static long cacheDuration = 24 * 60 * 60 * 1000;

    // 最后一次登录成功的时间
    public static long lastSyncTime = 0;

    // 缓存的请求参数
    public static ParamMap paramsCache = null;

    // 服务器主页链接
    public static String mainPage = "main.php";

    // 服务器重置密码链接
    public static String passwordResetPage = "retrievePasswd.php";

    // 微信开放平台接口地址（用 code 换取 openid / unionid）
    public static String wxApiUrl = "https://api.weixin.qq.com/";

    // 插件的包名
    public static String pluginPackage = "";

    // HTTPS 服务器的请求队列
    public static RequestQueue httpsQueue = null;

    // HTTP 服务器的请求队列
    public static RequestQueue httpQueue = null;

    // apk 是否正在下载
    public static boolean downloading = false;

    public static boolean forceUpdate = false;

    public static boolean canRetry = false;

}
