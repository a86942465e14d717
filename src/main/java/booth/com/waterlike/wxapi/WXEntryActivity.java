/*
 * Login screen that also receives WeChat SDK callbacks. onCreate shows a message passed in the
 * intent, creates the WeChat API object and hands it the intent; later intents arrive through
 * onNewIntent. The WeChat button sends an auth request. A successful reply reaches onResp, which
 * passes the code to exchangeCode. That method fetches openid and unionid over plain Volley, and
 * wxLogin saves them, caches the call in AppState.paramsCache and calls the app server. On success
 * it opens the main WebActivity and closes this screen.
 */
package booth.com.waterlike.wxapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import booth.com.waterlike.HttpConnector;
import booth.com.waterlike.LoginActivity;
import booth.com.waterlike.PromptDialog;
import booth.com.waterlike.R;
import booth.com.waterlike.WebActivity;
import booth.com.waterlike.net.ApiHelper;
import booth.com.waterlike.net.AppState;
import booth.com.waterlike.net.ParamMap;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

// 登录界面：微信登录（微信 SDK 回调本类）或账号登录
public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {

    /**
     * Set to this activity in onCreate. The prompt dialogs and the success callback use it.
     */
    private Context context = null;
    private IWXAPI api = null;

    /**
     * Shows a PromptDialog built from dlg_prompt with btn_yes as its only button id, and the given
     * title and text.
     */
    private void showPrompt(String title, String prompt) {
        new PromptDialog(context, R.layout.dlg_prompt,
                new int[] { R.id.btn_yes }, title, prompt) {
        }.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx_entry);

        context = this;

        String msgTitle = getIntent().getStringExtra("msgTitle");
        String msgPrompt = getIntent().getStringExtra("msgPrompt");
        // Both extras must be present. LaunchActivity sets them when a saved login is rejected,
        // and a plain launch carries neither (see LaunchActivityTest).
        if (msgTitle != null && msgPrompt != null)
            showPrompt(msgTitle, msgPrompt);

        // 微信 AppID 由 getAppData 下发（apd）
        api = WXAPIFactory.createWXAPI(this, AppState.wxAppId, true);
        // handleIntent dispatches to onReq or onResp only when the intent was sent by the WeChat
        // app.
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current with the redirect that WeChat delivers to the already
        // running activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    public void onAccountLogin(View v) {
        startActivity(new Intent(this, LoginActivity.class));
    }

    public void onWxLogin(View v) {
        if (!api.isWXAppInstalled()) {
            Toast.makeText(this, "您还没有安装微信", Toast.LENGTH_SHORT).show();
            return;
        }

        SendAuth.Req req = new SendAuth.Req();
        // The reply arrives later through onResp as a SendAuth.Resp carrying a one-time code.
        req.scope = "snsapi_userinfo";
        api.sendReq(req);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Cancelled or denied auth (any errCode other than ERR_OK) and non-auth replies are
        // ignored without any message.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK)
            exchangeCode(((SendAuth.Resp) resp).code);
    }

    // 用微信返回的 code 换取 openid / unionid（AppSecret 由 getAppData 下发：aps）
    void exchangeCode(String code) {
        // The path is appended directly, so AppState.wxApiUrl has to end with a slash.
        String url = AppState.wxApiUrl + "sns/oauth2/access_token?appid=" + AppState.wxAppId
                + "&secret=" + AppState.wxAppSecret + "&code=" + code
                + "&grant_type=authorization_code";

        // The plain-HTTP queue lives in AppState and is created on first use with HttpConnector, a
        // HurlStack without the pinned socket factory.
        if (AppState.httpQueue == null)
            AppState.httpQueue = Volley.newRequestQueue(context, new HttpConnector());

        AppState.httpQueue.add(new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // getString throws when openid or unionid is missing, so any reply lacking
                    // either lands in the catch and shows the generic login failure.
                    JSONObject ids = new JSONObject(response);
                    wxLogin(ids.getString("openid"), ids.getString("unionid"));
                } catch (Exception e) {
                    showPrompt(getString(R.string.error), getString(R.string.login_failed));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showPrompt(getString(R.string.error), getString(R.string.login_failed));
            }
        }));
    }

    void wxLogin(String openId, String unionId) {
        // The ids are saved before the server accepts them. LaunchActivity reads the same file and
        // keys to log in automatically through wxLogin on the next start.
        SharedPreferences prefs = getSharedPreferences("zhuansetting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("booth.com.waterlike.common.KEY_LOGIN_WXOPENID", openId);
        editor.putString("booth.com.waterlike.common.KEY_LOGIN_WXUNIONID", unionId);
        // commit writes synchronously, so the ids are on disk before the network call begins.
        editor.commit();

        ParamMap params = new ParamMap()
                .put("openid", openId)
                .put("unionid", unionId)
                .put("actionlogin", 1);

        // The method name and parameters are kept so the same login can be replayed later.
        // WebActivityTest fills paramsCache the same way before a restart that triggers a new
        // login after the session length.
        AppState.paramsCache = new ParamMap()
                .put("method", "wxLogin")
                .put("params", new JSONObject(params.getValues()));

        // onFailure shows the generic string, while onFailureWithComment shows the title and text
        // supplied by the server's answer.
        ApiHelper.request(this, "wxLogin", params, new ApiHelper.ApiCallback() {
            @Override
            public void onFailure(String errorString) {
                showPrompt(getString(R.string.error), getString(R.string.login_failed));
            }

            @Override
            public void onFailureWithComment(String errorTitle, String comment) {
                showPrompt(errorTitle, comment);
            }

            @Override
            public void onSuccess(JSONObject result) {
                Intent newIntent = new Intent(context, WebActivity.class);
                // finish() after starting the main page removes this login screen from the back
                // stack.
                newIntent.putExtra("url", ApiHelper.currentServerUrl() + AppState.mainPage);
                newIntent.putExtra("isMain", true);
                context.startActivity(newIntent);
                finish();
            }
        });
    }
}
