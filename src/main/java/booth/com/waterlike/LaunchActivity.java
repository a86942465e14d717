/*
 * Runs app startup. It resets shared AppState, loads saved backup domains into free server slots
 * and reads a key from the end of the installed package file. It then fetches configuration and,
 * once that succeeds, tries a saved login. A main-thread Handler counts three events in
 * launchStep: the one-second delay, configuration loaded and login check ended. After all three it
 * opens the main page in WebActivity if the login succeeded, or WXEntryActivity with any error
 * message.
 */
package booth.com.waterlike;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;

import booth.com.waterlike.net.ApiHelper;
import booth.com.waterlike.net.AppState;
import booth.com.waterlike.net.ParamMap;
import booth.com.waterlike.wxapi.WXEntryActivity;

import java.io.RandomAccessFile;

import org.json.JSONObject;

public class LaunchActivity extends AppCompatActivity {
    private Context context = null;
    /**
     * Messages 1, 3 and 2 each add one, so this reaches 3 only after the delay, the configuration
     * fetch and the login check have all finished.
     */
    private int launchStep = 0;
    /**
     * Set to 101 only by a successful saved login. A launch with no saved credentials keeps 100
     * and ends in WXEntryActivity.
     */
    private int resultCode = 100;
    private String errorTitle = "";
    private String errorMessage = "";

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages 1 and 2 can arrive in either order, so both check for 3. Message 3 always
            // comes before message 2 and never needs the check. Example: delay (1), config (2),
            // login (3) opens the next screen; so does config (1), login (2), delay (3).
            switch (msg.what) {
                case 1:  // launch delay has elapsed
                    launchStep++;
                    if (launchStep == 3)
                        startNextScreen();
                    break;
                case 2:  // saved login check has ended
                    launchStep++;
                    if (launchStep == 3)
                        startNextScreen();
                    break;
                case 3:
                    launchStep++;
                    checkSavedLogin();
                    break;
                // A failed configuration fetch posts 4, which re-issues the request at once.
                // Startup stays here until a fetch succeeds.
                case 4:
                    fetchAppData();
                    break;
                default:
                    break;
            }
        }
    };

    private void startNextScreen() {
        Intent intent = new Intent();
        switch (resultCode) {
            case 101:
                intent.setClass(context, WebActivity.class);
                intent.putExtra("url", ApiHelper.currentServerUrl() + AppState.mainPage);
                intent.putExtra("isMain", true);
                break;
            default:
                // Both strings must be non-empty. Otherwise WXEntryActivity opens with no message
                // extras.
                if (!errorTitle.equals("") && !errorMessage.equals("")) {
                    intent.putExtra("msgTitle", errorTitle);
                    intent.putExtra("msgPrompt", errorMessage);
                }
                intent.setClass(context, WXEntryActivity.class);
                break;
        }

        context.startActivity(intent);
        finish();
    }

    /**
     * Every path ends by posting message 2, so launchStep can always advance.
     */
    void checkSavedLogin() {
        ParamMap params = null;
        String method = null;

        SharedPreferences prefs = getSharedPreferences("zhuansetting", Context.MODE_PRIVATE);

        String wxOpenId = prefs.getString("booth.com.waterlike.common.KEY_LOGIN_WXOPENID", null);
        String wxUnionId = prefs.getString("booth.com.waterlike.common.KEY_LOGIN_WXUNIONID", null);
        String username = prefs.getString("booth.com.waterlike.common.KEY_LOGIN_ACCOUNT", null);
        String password = prefs.getString("booth.com.waterlike.common.KEY_LOGIN_PASSWD", null);

        // WeChat ids take precedence over a saved account and password. Either id alone is enough,
        // and the other is passed to ParamMap as null.
        if (wxOpenId != null || wxUnionId != null) {
            method = "wxLogin";
            params = new ParamMap()
                    .put("openid", wxOpenId)
                    .put("unionid", wxUnionId)
                    .put("actionlogin", 1);
        }

        if (params == null && username != null && password != null) {
            method = "login";
            params = new ParamMap()
                    .put("mobile", username)
                    .put("pass", password);
        }

        if (params == null || method == null) {
            handler.obtainMessage(2).sendToTarget();
            return;
        }

        // The method and its parameters are kept so WebActivity.reauthenticate can replay this
        // same login later.
        AppState.paramsCache = new ParamMap()
                .put("method", method)
                .put("params", new JSONObject(params.getValues()));

        ApiHelper.request(this, method, params, new ApiHelper.ApiCallback() {
            @Override
            public void onFailure(String errorString) {
                // Generic error texts are used here, while onFailureWithComment uses the server's
                // title and comment. Both keep resultCode at 100.
                errorTitle = getString(R.string.error);
                errorMessage = getString(R.string.login_failed);
                resultCode = 100;
                handler.obtainMessage(2).sendToTarget();
            }

            @Override
            public void onFailureWithComment(String errorTitle, String comment) {
                LaunchActivity.this.errorTitle = errorTitle;
                LaunchActivity.this.errorMessage = comment;
                resultCode = 100;
                handler.obtainMessage(2).sendToTarget();
            }

            @Override
            public void onSuccess(JSONObject result) {
                resultCode = 101;
                handler.obtainMessage(2).sendToTarget();

            }
        });
    }

    /**
     * Copies server configuration into AppState. Success posts message 3, which starts
     * checkSavedLogin, and failure posts 4 to retry.
     */
    void fetchAppData() {
        ParamMap params = new ParamMap().put("foo", "1");
        ApiHelper.request(this, "getAppData", params, new ApiHelper.JsonCallback() {
            @Override
            public void onFailure(String errorString) {
                handler.obtainMessage(4).sendToTarget();
            }

            @Override
            public void onSuccess(JSONObject result) {
                try {
                    // The data field holds the configuration as a JSON string, so it is parsed a
                    // second time.
                    JSONObject data = new JSONObject(result.getString("data"));
                    // The six required keys are read in order, and getString/getLong throw on a
                    // missing key. The first missing key skips every later assignment, and those
                    // AppState fields keep their earlier values.
                    AppState.wxAppId = data.getString("apd");
                    AppState.wxAppSecret = data.getString("aps");
                    AppState.serverCookiePrefix = data.getString("csk");
                    AppState.cacheDuration = data.getLong("se");
                    AppState.mainPage = data.getString("amp");
                    AppState.passwordResetPage = data.getString("arpp");

                    if (data.has("cpk"))
                        AppState.phpCookiePrefix = data.getString("cpk");

                    if (data.has("sap"))
                        AppState.pluginPackage = data.getString("sap");

                    // backup domains.
                    if (data.has("bds")) {
                        // Saved for the next launch, where onCreate loads these domains into free
                        // server slots.
                        String backupDomains = data.getString("bds");

                        SharedPreferences prefs = getSharedPreferences("zhuansetting", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("booth.com.waterlike.common.KEY_BACKUP_DOMAINS", backupDomains);
                        editor.commit();
                    }

                    // QQ group number.
                    if (data.has("qqgrp")) {
                        String qqGroup = data.getString("qqgrp");

                        SharedPreferences prefs = getSharedPreferences("zhuansetting", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("booth.com.waterlike.common.KEY_ADD_QQ_GROUP", qqGroup);
                        editor.commit();
                    }
                } catch (Exception ignored) {
                }

                // Posted even when parsing failed, so a malformed response still moves startup on.
                handler.obtainMessage(3).sendToTarget();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        context = this;

        // Every launch starts with cleared cookies and the server index back at 0.
        AppState.forceUpdate = true;
        AppState.canRetry = true;
        AppState.serverCookie = "";
        AppState.phpCookie = "";
        AppState.serverIndex = 0;

        // restore backup domains.
        SharedPreferences prefs = getSharedPreferences("zhuansetting", Context.MODE_PRIVATE);
        String backupDomains = prefs.getString("booth.com.waterlike.common.KEY_BACKUP_DOMAINS", null);
        if (backupDomains != null && !backupDomains.equals("")) {
            // Backup domains use comma as separator.
            String[] domains;
            if (backupDomains.contains(","))
                domains = backupDomains.split(",");
            else
                domains = new String[] { backupDomains };

            // Marks where the search for the next free slot starts, so each domain takes a
            // different slot.
            int offset = 0;
            // Example: with four slots, only slots 2 and 3 free, and saved text "a,,b,c". a fills
            // slot 2 (offset 3), the empty entry is skipped, b fills slot 3 (offset 4), then the
            // loop breaks and c is dropped.
            for (int i = 0; i < domains.length; i++) {
                if (domains[i].equals(""))
                    continue;

                // Find empty server entry
                for (int j = offset; j < AppState.servers.length; j++) {
                    // A null entry or one with priority 0 counts as free.
                    if (AppState.servers[j] == null || AppState.servers[j].priority == 0) {
                        AppState.servers[j] = new AppState.ServerEntry(0, 1, domains[i]);
                        offset = j + 1;
                        break;
                    }
                }

                if (offset >= AppState.servers.length)
                    break;
            }
        }

        // The last two bytes of the package file are read as a big-endian length. When it is
        // nonzero and at most 64, that many bytes just before it become AppState.appKey as UTF-8.
        // A read error is printed and startup goes on.
        try (RandomAccessFile reader = new RandomAccessFile(getPackageCodePath(), "r")) {
            long len = reader.length();
            reader.seek(len - 2);
            short keyLen = reader.readShort();
            if (keyLen != 0 && keyLen <= 64) {
                byte[] keyData = new byte[keyLen];
                reader.seek(len - keyLen - 2);
                reader.read(keyData);
                AppState.appKey = new String(keyData, "utf-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Because startNextScreen also waits for this message, the launch screen stays up at least
        // one second even if both network steps finish sooner.
        Message msg = handler.obtainMessage(1);
        handler.sendMessageDelayed(msg, 1000);

        fetchAppData();
    }
}
