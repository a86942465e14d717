/*
 * Signs in with the account and password typed into the form and shows a progress bar while the
 * request runs. On success it either saves the credentials for the next launch or clears stored
 * login values, depending on the checkbox. It then opens the main page in WebActivity and closes
 * itself. On failure it shows a PromptDialog and stays open.
 */
package booth.com.waterlike;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;

import booth.com.waterlike.net.ApiHelper;
import booth.com.waterlike.net.AppState;
import booth.com.waterlike.net.ParamMap;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private Context context = null;
    private ProgressBar progressBar = null;
    /**
     * Hold the latest attempt's values, which saveCredentials writes after a successful login.
     */
    String account = null, password = null;

    /**
     * Writes the same preference file and keys that LaunchActivity.checkSavedLogin reads. The next
     * start then logs in with this pair on its own.
     */
    private void saveCredentials() {
        SharedPreferences prefs = getSharedPreferences("zhuansetting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("booth.com.waterlike.common.KEY_LOGIN_ACCOUNT", account);
        editor.putString("booth.com.waterlike.common.KEY_LOGIN_PASSWD", password);
        editor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        context = this;

        ActionBar actionBar = getSupportActionBar();
        actionBar.setElevation(0);
        actionBar.setDisplayHomeAsUpEnabled(true);

        progressBar = findViewById(R.id.login_progress);
    }

    /**
     * Opens the password reset page as a non-main WebActivity. WebActivity.onRefresh lets this
     * page load even when AppState.packages is null.
     */
    public void onForgotPasswd(View v) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("url", ApiHelper.currentServerUrl() + AppState.passwordResetPage);
        startActivity(intent);
    }

    public void onLogin(View v) {
        EditText accountInput = findViewById(R.id.account);
        EditText passwordInput = findViewById(R.id.password);
        CheckBox saveCheckBox = findViewById(R.id.checkBox);

        account = accountInput.getText().toString();
        password = passwordInput.getText().toString();
        // Read now and captured as final, because the callback runs only after the request
        // completes.
        final boolean isChecked = saveCheckBox.isChecked();

        progressBar.setVisibility(View.VISIBLE);

        ParamMap params = new ParamMap()
                .put("mobile", account)
                .put("pass", password);

        // Cached so WebActivity.reauthenticate can repeat this login later.
        AppState.paramsCache = new ParamMap()
                .put("method", "login")
                .put("params", new JSONObject(params.getValues()));

        ApiHelper.request(this, "login", params, new ApiHelper.ApiCallback() {
            @Override
            public void onFailure(String errorString) {
                progressBar.setVisibility(View.GONE);
                new PromptDialog(context, R.layout.dlg_prompt,
                        new int[] { R.id.btn_yes },
                        getString(R.string.error), getString(R.string.login_failed)) {
                }.show();
            }

            @Override
            public void onFailureWithComment(String errorTitle, String comment) {
                progressBar.setVisibility(View.GONE);
                new PromptDialog(context, R.layout.dlg_prompt,
                        new int[] { R.id.btn_yes },
                        errorTitle, comment) {
                }.show();
            }

            @Override
            public void onSuccess(JSONObject result) {
                // An unticked box clears any earlier saved login, so an old pair is not used at
                // the next launch.
                if (isChecked)
                    saveCredentials();
                else
                    ApiHelper.clearLoginPrefs(LoginActivity.this);

                Intent newIntent = new Intent(context, WebActivity.class);
                newIntent.putExtra("url", ApiHelper.currentServerUrl() + AppState.mainPage);
                newIntent.putExtra("isMain", true);
                context.startActivity(newIntent);
                finish();

                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
