/*
 * Runs a dialog that takes a trading account through three stages held in `state`: trade-password
 * login (0), SMS verification (2), and display of a time-based dynamic token (4). A successful
 * login rebuilds `account` from the response and saves it into the cached account list under
 * "key_account_list". It then goes straight to token display if an activation string is already
 * stored in Prefs under the account id, and otherwise requests an SMS code. Submitting that code
 * posts a signed request whose reply carries an activation string; the OTP library resolves it
 * into a seed and then a TOTP code, and the string is cached under the account id. `timerHandler`
 * drives both the 60-second resend countdown (what 0) and the once-a-minute token refresh (what
 * 1). `onDestroy` clears the handler and cancels the requests issued with this activity.
 */
package com.melledex.lp.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melledex.lp.app.CMBITokenApp;
import com.melledex.lp.http.ApiPaths;
import com.melledex.lp.http.HttpResponseHandler;
import com.melledex.lp.http.ServerApiClient;
import com.melledex.lp.http.model.TTLTradeAccountModel;
import com.melledex.lp.http.model.TTLUserModel;
import com.melledex.lp.http.model.TradeAccountModel;
import com.melledex.lp.utils.HashUtil;
import com.melledex.zylp.R;
import com.ftsafe.otp.mobile.api.OTPMString;
import com.ftsafe.otp.mobile.api.OTPMobileAPI;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import util.JsonUtil;
import util.Logger;
import util.Prefs;
import util.StringUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Acts as its own click listener, so onClick tells the submit, close, resend and token views apart
 * by reference identity.
 */
public class TradePasswordActivity extends BaseActivity implements View.OnClickListener {
    private Button submitButton;
    private ImageView closeButton;
    private LinearLayout accountDisplayLayout;
    private EditText tradePasswordInput;
    private EditText tradeAccountInput;
    /**
     * The account being authorized: it comes from the "account" intent extra and may be null.
     * requestSmsCode swaps it for the cached copy, and a successful login replaces it with a new
     * model; its accountid is the Prefs key for the cached activation string.
     */
    private TradeAccountModel account;

    // 手机认证
    private TextView titleView;
    private LinearLayout phoneAuthorLayout;
    private TextView phoneNumberView;
    private EditText smsCodeInput;
    TextView tradeAccountView;
    TextView accountTypeView;
    private TextView getSmsCodeView;
    private LinearLayout tokenLayout;
    private TextView tokenCodeView;
    private ProgressBar progressBar;

    /**
     * Only 0, 2 and 4 are checked in onClick, so any other value read from the intent leaves the
     * submit button doing nothing.
     */
    private int state = 0;  // 0: 输入交易密码或交易账户， 2： 短信验证码， 4: 动态码

    /**
     * Created by the no-argument Handler constructor during field initialization, so it runs on
     * the activity's main-thread looper and may touch views directly. Message what 0 is the resend
     * countdown, with seconds left in arg1; what 1 regenerates the dynamic code.
     */
    private Handler timerHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==0) {
                // The remaining seconds are written first; at zero the branch below immediately
                // overwrites this text with the plain resend label.
                String text = getResources().getString(R.string.text_get_sms_code_time_left, "" + msg.arg1);
                getSmsCodeView.setText(text);
                if (msg.arg1 == 0) {
                    if (!isFinishing()) {
                        getSmsCodeView.setTextColor(getResources().getColor(R.color.color_1F8ADB));
                        getSmsCodeView.setText(getResources().getString(R.string.text_get_sms_code));
                        getSmsCodeView.setEnabled(true);
                    }
                } else {
                    // Each tick posts a new Message instead of resending msg, because msg belongs
                    // to the dispatch in progress. Starting from 60, the view shows 60, 59, …, 1,
                    // 0 and is re-enabled about a minute later.
                    msg.arg1 = msg.arg1 - 1;
                    // A start value below zero is pulled up to 0, so the next tick ends the
                    // countdown instead of counting down forever.
                    if (msg.arg1 < 0) {
                        msg.arg1 = 0;
                    }

                    Message message = timerHandler.obtainMessage();
                    message.arg1 = msg.arg1;
                    message.what = 0;
                    timerHandler.sendMessageDelayed(message, 1000);
                }
            } else if(msg.what == 1) {
                // 用缓存的激活码刷新动态码
                String encryptQRCode = Prefs.getInstance().getString(account.accountid);
                if (!TextUtils.isEmpty(encryptQRCode)) {
                    OTPMString rand1 = new OTPMString();
                    // First step: resolve the cached activation string into a seed written to
                    // rand1.value. If no seed comes out, genTOTP is skipped.
                    int resultRand1 = OTPMobileAPI.resolveOfflineQRCode(
                            encryptQRCode,
                            "171986",
                            "123456",
                            rand1,
                            new OTPMString());

                    String rand2_Str = rand1.value;
                    OTPMString password = new OTPMString();
                    if (rand2_Str != null) {
                        // The TOTP is computed for the current Unix time in seconds, cast to int,
                        // so the code shown is the one valid at this moment.
                        resultRand1 = OTPMobileAPI.genTOTP(
                                rand2_Str,
                                "171986",
                                (int) (System.currentTimeMillis() / 1000),
                                password);
                    }


                    String tokenCode = password.value;
                    tokenCodeView.setText(tokenCode);
                    // Reschedules only when a code was produced, so a failed generation stops the
                    // automatic refresh until the token view is tapped or token mode is entered
                    // again.
                    if (tokenCode != null) {
                        timerHandler.sendEmptyMessageDelayed(1, 60*1000);
                    }
                }
            }
        };
    };

    /**
     * Shows the account row only when account is set. acctype CUST or CASH picks the plain account
     * label and MRGN the margin label; any other type leaves whatever label text was already
     * there.
     */
    private void refreshAccountDisplay() {
        if(account != null) {
            accountDisplayLayout.setVisibility(View.VISIBLE);

            if("CUST".equals(account.acctype) || "CASH".equals(account.acctype)) {
                accountTypeView.setText(getResources().getString(R.string.text_account));
            } else if("MRGN".equals(account.acctype)) {
                accountTypeView.setText(getResources().getString(R.string.text_account_magin));
            }

            tradeAccountView.setText(account.accountid);
        } else {
            accountDisplayLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Switches the dialog to token display and hides the password, account and SMS inputs. It does
     * not change state or the submit button, so every caller sets state = 4 first.
     */
    private void showTokenMode() {
        // Forces the account row visible even when account is null, unlike refreshAccountDisplay.
        accountDisplayLayout.setVisibility(View.VISIBLE);
        phoneAuthorLayout.setVisibility(View.GONE);
        tradePasswordInput.setVisibility(View.GONE);
        tradeAccountInput.setVisibility(View.GONE);
        tokenLayout.setVisibility(View.VISIBLE);
        titleView.setText(getResources().getString(R.string.text_dynamic_token));

        // The cached activation string is looked up once before the branch; it is null when there
        // is no account.
        String encryptQRCode = account != null ? Prefs.getInstance().getString(account.accountid) : null;
        // An account id equal to this literal, ignoring case, gets its code from
        // StringUtil.getFixedTokenCode instead of the OTP library, and no refresh is scheduled for
        // it.
        if(account != null && !TextUtils.isEmpty(account.accountid) && "M551532".equalsIgnoreCase(account.accountid)) {
            String token = StringUtil.getFixedTokenCode();
            tokenCodeView.setText(token);
        } else if (!TextUtils.isEmpty(encryptQRCode)) {
            // Same two-step generation as the handler's refresh: resolve the activation string
            // into a seed, then derive the TOTP from the seed.
            OTPMString rand1 = new OTPMString();
            int resultRand1 = OTPMobileAPI.resolveOfflineQRCode(
                    encryptQRCode,
                    "171986",
                    "123456",
                    rand1,
                    new OTPMString());

            String rand2_Str = rand1.value;
            OTPMString password = new OTPMString();
            if (rand2_Str != null) {
                resultRand1 = OTPMobileAPI.genTOTP(
                        rand2_Str,
                        "171986",
                        (int) (System.currentTimeMillis() / 1000),
                        password);
            }

            String tokenCode = password.value;
            tokenCodeView.setText(tokenCode);
            if (tokenCode != null) {
                // Clearing pending what-1 messages before scheduling keeps a single refresh chain.
                // Without it, each entry into token mode would start another chain that repeats
                // every minute.
                timerHandler.removeMessages(1);
                timerHandler.sendEmptyMessageDelayed(1, 60*1000);
            }
        }
    }

    /**
     * Swaps account for the cached entry with the same accountid, so the sessionid sent with the
     * request comes from "key_account_list". It then starts the 60-second countdown and posts the
     * SMS request. With no cached list, account stays as it was; with no account, nothing happens
     * at all.
     */
    private void requestSmsCode() {
        String accountListArrayStr = Prefs.getInstance().getString("key_account_list");
        ArrayList<TradeAccountModel> accountList = null;
        if(!TextUtils.isEmpty(accountListArrayStr)) {
            accountList = JsonUtil.fromJson(accountListArrayStr, new TypeToken<ArrayList<TradeAccountModel>>(){}.getType());
        }

        if(account != null && accountList != null && !accountList.isEmpty()) {
            for(TradeAccountModel a : accountList) {
                // The first match wins, and null entries in the cached list are skipped.
                if(a != null && account.accountid.equals(a.accountid)) {
                    account = a;
                    break;
                }
            }
        }
        if(account != null) {
            // The resend view is greyed out and disabled before the request goes out, so it takes
            // no more taps until the handler re-enables it at zero.
            getSmsCodeView.setTextColor(getResources().getColor(R.color.color_BCC3CC));
            getSmsCodeView.setEnabled(false);
            Message msg = timerHandler.obtainMessage();
            msg.what = 0;
            msg.arg1 = 60;

            // sendToTarget dispatches with no delay, so "60" appears at once and each later tick
            // follows one second apart.
            msg.sendToTarget();
            sendAuthCode(account.accountid, account.sessionid);
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.nothing, R.anim.trans_slide_down);
    }

    @Override
    public void onClick(View v) {
        if(v == submitButton) {
            if(state == 0) {
                // An id from the passed-in account takes precedence; the account text field is
                // read only when there is no account or its id is empty.
                String accountNum = account != null ? account.accountid : null;
                if (StringUtil.isEmpty(accountNum)) {
                    accountNum = tradeAccountInput.getText().toString();
                }

                if (StringUtil.isEmpty(accountNum)) {
                    Toast.makeText(this, R.string.hint_input_trade_account, Toast.LENGTH_SHORT).show();
                    return;
                }

                String password = tradePasswordInput.getText().toString();
                // The password is only checked for emptiness and is passed to loginByTradeAccount
                // exactly as typed.
                if (StringUtil.isEmpty(password)) {
                    Toast.makeText(this, R.string.hint_input_trade_password, Toast.LENGTH_SHORT).show();
                    return;
                }
                loginByTradeAccount(accountNum, password);
            } else if(state == 2) {
                String smsCode = smsCodeInput.getText().toString();
                if(TextUtils.isEmpty(smsCode)) {
                    Toast.makeText(this, getResources().getString(R.string.text_input_sms_code), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The SMS input and submit button are hidden and the progress bar shown while the
                // request runs; the failure, error and unsuccessful-token paths in
                // authorizeWithSmsCode show them again.
                phoneAuthorLayout.setVisibility(View.INVISIBLE);
                submitButton.setVisibility(View.INVISIBLE);

                progressBar.setVisibility(View.VISIBLE);
                authorizeWithSmsCode(account.accountid, account.sessionid, smsCode);
            } else if(state == 4) {
                finish();
            }
        } else if(v == tokenCodeView) {
            // Same generation as showTokenMode, started by a tap. Restarting the refresh chain
            // puts the next automatic refresh a full minute after the tap.
            String encryptQRCode = account != null ? Prefs.getInstance().getString(account.accountid) : null;
            if(account != null && !TextUtils.isEmpty(account.accountid) && "M551532".equalsIgnoreCase(account.accountid)) {
                String token = StringUtil.getFixedTokenCode();
                tokenCodeView.setText(token);
            } else if (!TextUtils.isEmpty(encryptQRCode)) {
                OTPMString rand1 = new OTPMString();
                int resultRand1 = OTPMobileAPI.resolveOfflineQRCode(
                        encryptQRCode,
                        "171986",
                        "123456",
                        rand1,
                        new OTPMString());

                String rand2_Str = rand1.value;
                OTPMString password = new OTPMString();
                if (rand2_Str != null) {
                    resultRand1 = OTPMobileAPI.genTOTP(
                            rand2_Str,
                            "171986",
                            (int) (System.currentTimeMillis() / 1000),
                            password);
                }

                String tokenCode = password.value;
                tokenCodeView.setText(tokenCode);
                if (tokenCode != null) {
                    timerHandler.removeMessages(1);
                    timerHandler.sendEmptyMessageDelayed(1, 60*1000);
                }
            }
        } else if(v == closeButton) {
            finish();
        } else if(v == getSmsCodeView) {
            requestSmsCode();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(R.style.DialogTheme);
        setContentView(R.layout.activity_trade_password);

        overridePendingTransition(R.anim.trans_slide_up, R.anim.nothing);

        submitButton = findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this);
        closeButton = findViewById(R.id.btn_close);
        closeButton.setOnClickListener(this);

        accountDisplayLayout = findViewById(R.id.account_display_layout);

        tradePasswordInput = findViewById(R.id.input_trade_password);
        tradeAccountInput = findViewById(R.id.input_trade_account);
        tradeAccountView = findViewById(R.id.text_trade_account);
        accountTypeView = findViewById(R.id.account_type_view);

        // A Serializable extra that is null when the caller passes none; the user then types the
        // account id.
        account = (TradeAccountModel)getIntent().getSerializableExtra("account");


        titleView = findViewById(R.id.title_view);
        phoneAuthorLayout = findViewById(R.id.phone_author_layout);
        phoneNumberView = findViewById(R.id.phone_number_view);
        smsCodeInput = findViewById(R.id.sms_code_input);
        getSmsCodeView = findViewById(R.id.get_sms_code);
        getSmsCodeView.setOnClickListener(this);

        tokenLayout = findViewById(R.id.token_layout);
        tokenCodeView = findViewById(R.id.token_code_view);
        tokenCodeView.setOnClickListener(this);

        progressBar = findViewById(R.id.progressbar_load);


        // Runs before state is read, so the account row reflects the extra in every stage.
        refreshAccountDisplay();

        // Defaults to 0, the password stage, when the extra is absent.
        this.state = getIntent().getIntExtra("state", 0);
        if(state == 4) {
            showTokenMode();
        } else if(state == 2) {
            // The literal account skips SMS verification and goes straight to token mode, with
            // state moved to 4.
            if(account != null && !TextUtils.isEmpty(account.accountid) && "M551532".equalsIgnoreCase(account.accountid)) {
                state = 4;
                showTokenMode();
            } else {
                tradePasswordInput.setVisibility(View.GONE);
                tradeAccountInput.setVisibility(View.GONE);

                phoneAuthorLayout.setVisibility(View.VISIBLE);
                submitButton.setVisibility(View.VISIBLE);

                // Asks for the SMS code immediately, which also starts the resend countdown.
                requestSmsCode();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Removing every pending message stops both the countdown and the token refresh from
        // touching views after the activity is gone. cancelRequests then drops the requests that
        // were issued with this activity.
        timerHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
        ServerApiClient.getInstance(this).cancelRequests(this);
    }

    /**
     * Posts the SMS code to the verify-token path in a signed body. On success, the returned
     * activation string becomes the first dynamic code, is cached under accountId, and moves the
     * dialog to state 4.
     */
    public void authorizeWithSmsCode(final String accountId, final String sessionId, String authCode) {
        // 参数
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        // traceLogId is "and" followed by the current epoch milliseconds, so each request gets a
        // distinct id.
        String traceString = "and" + System.currentTimeMillis();
        params.put("traceLogId", traceString);
        params.put("accountNo", accountId);
        params.put("authzCode", authCode);
        params.put("channel", "TOKEN");
        params.put("twoFaCheck", Boolean.TRUE);

        // Copying into a TreeMap sorts the keys as accountNo, authzCode, channel, traceLogId,
        // twoFaCheck. This gives the signed JSON text a fixed key order whatever the insertion
        // order.
        Map<String, Object> orderedParams = new TreeMap<String, Object>(params);
        // disableHtmlEscaping keeps characters such as =, < and & literal, so the body sent
        // matches the signed string character for character.
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String jsonParams = gson.toJson(orderedParams);
        Logger.log("TradePasswordActivity", "authzCode, jsonParams = " + jsonParams);

        RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"), jsonParams);

        String timestamp = null;
        // serverTimeDelta shifts the local clock toward the server's, with zero treated as no
        // correction. For example, a delta of 250 adds 250 ms to the local time before it becomes
        // the timestamp string.
        if(ServerApiClient.serverTimeDelta != 0) {
            timestamp = "" + (System.currentTimeMillis() + ServerApiClient.serverTimeDelta);
        } else {
            timestamp = "" + System.currentTimeMillis();
        }

        // The signature is the MD5 of the JSON text with the timestamp appended. Both values are
        // handed to doPostWithSignature together, so they must be built from the same strings.
        String signature = HashUtil.MD5.digest(jsonParams + timestamp);
        HttpResponseHandler httpHandler = new HttpResponseHandler() {
            @Override
            public void onResponseFail(int code, String message, JsonElement data) {
                Logger.log("TradePasswordActivity", "authzCode onResponseFail, " + data);
                phoneAuthorLayout.setVisibility(View.VISIBLE);
                submitButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                Toast.makeText(TradePasswordActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponseSuccess(String code, JsonElement data) {
                Logger.log("TradePasswordActivity", "authzCode onResponseSuccess");
                progressBar.setVisibility(View.GONE);

                if(data != null) {
                    try {
                        JsonObject json = data.getAsJsonObject();
                        // Only a true success flag goes on to read result.tokenActivecode.
                        boolean result = json.get("success").getAsBoolean();
                        if(result) {

                            String tokenString = json.getAsJsonObject("result").get("tokenActivecode").getAsString();
                            Logger.log("TradePasswordActivity", "accountid = " + accountId);


                            OTPMString rand2 = new OTPMString();
                            // The activation string from the server is resolved into a seed, then
                            // the seed into a TOTP, as in the refresh path.
                            int tokenResult = OTPMobileAPI.resolveOfflineQRCode(tokenString, "171986", "123456",rand2,  new OTPMString());
                            String strRand2 = rand2.value;

                            OTPMString password = new OTPMString();
                            if(strRand2 != null) {
                                tokenResult = OTPMobileAPI.genTOTP(strRand2, "171986", (int)(System.currentTimeMillis() / 1000), password);
                            }
                            String passwordString = password.value;
                            // tokenResult holds genTOTP's code when a seed came out and the
                            // resolve code otherwise; 0 is treated as success.
                            if(tokenResult == 0) {
                                // The activation string is cached only on success, keyed by the
                                // bare account id. Later token displays and the check after login
                                // read it from there.
                                Prefs.getInstance().putString(accountId, tokenString);
                                state = 4;
                                phoneAuthorLayout.setVisibility(View.GONE);
                                tokenLayout.setVisibility(View.VISIBLE);
                                submitButton.setVisibility(View.VISIBLE);
                                titleView.setText(getResources().getString(R.string.text_dynamic_token));

                                tokenCodeView.setText(passwordString);
                                // Starts the minute-by-minute refresh from scratch, dropping any
                                // earlier chain.
                                timerHandler.removeMessages(1);
                                timerHandler.sendEmptyMessageDelayed(1, 60*1000);

                            } else {
                                // Codes 1 to 12 each map to their own message string. Any other
                                // nonzero code shows no toast but still brings back the SMS input
                                // and submit button.
                                if(tokenResult == 1) {
                                    Toast.makeText(TradePasswordActivity.this, getResources().getString(R.string.author_error_code_1), Toast.LENGTH_SHORT).show();
                                } else if(tokenResult == 2) {
                                    Toast.makeText(TradePasswordActivity.this, getResources().getString(R.string.author_error_code_2), Toast.LENGTH_SHORT).show();
                                } else if(tokenResult == 3) {
                                    Toast.makeText(TradePasswordActivity.this, getResources().getString(R.string.author_error_code_3), Toast.LENGTH_SHORT).show();
                                } else if(tokenResult == 4) {
                                    Toast.makeText(TradePasswordActivity.this, getResources().getString(R.string.author_error_code_4), Toast.LENGTH_SHORT).show();
                                } else if(tokenResult == 5) {
                                    Toast.makeText(TradePasswordActivity.this, getResources().getString(R.string.author_error_code_5), Toast.LENGTH_SHORT).show();
                                } else if(tokenResult == 6) {
                                    Toast.makeText(TradePasswordActivity.this, getResources().getString(R.string.author_error_code_6), Toast.LENGTH_SHORT).show();
                                } else if(tokenResult == 7) {
                                    Toast.makeText(TradePasswordActivity.this, getResources().getString(R.string.author_error_code_7), Toast.LENGTH_SHORT).show();
                                } else if(tokenResult == 8) {
                                    Toast.makeText(TradePasswordActivity.this, getResources().getString(R.string.author_error_code_8), Toast.LENGTH_SHORT).show();
                                } else if(tokenResult == 9) {
                                    Toast.makeText(TradePasswordActivity.this, getResources().getString(R.string.author_error_code_9), Toast.LENGTH_SHORT).show();
                                } else if(tokenResult == 10) {
                                    Toast.makeText(TradePasswordActivity.this, getResources().getString(R.string.author_error_code_10), Toast.LENGTH_SHORT).show();
                                } else if(tokenResult == 11) {
                                    Toast.makeText(TradePasswordActivity.this, getResources().getString(R.string.author_error_code_11), Toast.LENGTH_SHORT).show();
                                } else if(tokenResult == 12) {
                                    Toast.makeText(TradePasswordActivity.this, getResources().getString(R.string.author_error_code_12), Toast.LENGTH_SHORT).show();
                                }
                                phoneAuthorLayout.setVisibility(View.VISIBLE);
                                submitButton.setVisibility(View.VISIBLE);


                            }
                        }
                    } catch (Exception e) {
                        // A body missing success, result or tokenActivecode throws and lands here,
                        // which restores the inputs without a message.
                        phoneAuthorLayout.setVisibility(View.VISIBLE);
                        submitButton.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onServerError(int code, String message) {
                Logger.log("TradePasswordActivity", "authzCode onServerError, " + message);
                phoneAuthorLayout.setVisibility(View.VISIBLE);
                submitButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                Toast.makeText(TradePasswordActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        };
        httpHandler.setUseSynchronousMode(false);
        ServerApiClient.getInstance(CMBITokenApp.instance).doPostWithSignature(ApiPaths.host + ApiPaths.verifyTokenPath, this, body, httpHandler, signature, timestamp);
    }

    /**
     * Posts the account number and password to the login path without a signature. On success it
     * rebuilds account from the matching entry of the returned account list, caches it, and picks
     * the next stage.
     */
    public void loginByTradeAccount(final String accountId, final String tradePassword) {
        // 参数
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        String traceString = "and" + System.currentTimeMillis();
        params.put("traceLogId", traceString);
        params.put("accountNo", accountId);
        params.put("tradePwd", tradePassword);
        params.put("channel", "TOKEN");

        // Unlike the other two requests this body is neither sorted nor signed, so its keys stay
        // in insertion order.
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String jsonParams = gson.toJson(params);
        Logger.log("TradePasswordActivity", "loginByTradeAccount, accountNo = " + accountId);

        RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"), jsonParams);

        HttpResponseHandler httpHandler = new HttpResponseHandler() {
            @Override
            public void onResponseFail(int code, String message, JsonElement data) {
                Logger.log("TradePasswordActivity", "loginByTradeAccount onResponseFail, " + data);

                try {
                    JsonObject json = data.getAsJsonObject();
                    String errorCode = "";
                    try {
                        // A missing or unreadable errorCode leaves the string empty, which matches
                        // no code and falls through to the toast.
                        errorCode = "" + json.get("errorCode").getAsString();
                    } catch(Exception e1) {}

                    if("AUTH200006".equals(errorCode)) {
                        // 密码锁住了
                        Intent intent = new Intent(TradePasswordActivity.this, WebViewWrapperActivity.class);
                        // The unlock page lives on the same host as the API and receives the
                        // account id as the accountid query parameter.
                        intent.putExtra("url", ApiPaths.host + "/app/settle/unlock?accountid=" + accountId);
                        intent.putExtra("topTitle", "解锁密码");
                        startActivity(intent);
                    } else {
                        Toast.makeText(TradePasswordActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                } catch(Exception e) {
                    Toast.makeText(TradePasswordActivity.this, message, Toast.LENGTH_SHORT).show();
                }



            }

            @Override
            public void onResponseSuccess(String code, JsonElement data) {
                Logger.log("TradePasswordActivity", "loginByTradeAccount onResponseSuccess");
                if(data != null) {
                    try {
                        // Stops once the dialog is finishing, so nothing is written to the cache
                        // or views for a dismissed dialog.
                        if (isFinishing()) {
                            return;
                        }
                        JsonObject json = data.getAsJsonObject();
                        JsonObject result = json.getAsJsonObject("result");
                        if(result != null) {
                            TTLUserModel user = JsonUtil.fromJsonObject(result, TTLUserModel.class);
                            if(user != null) {
                                // account is replaced by an empty model before the search. If no
                                // entry matches accountId, compared ignoring case, it stays empty.
                                account = new TradeAccountModel();
                                for(TTLTradeAccountModel ttlAcc : user.extend.accountList) {
                                    if (accountId.equalsIgnoreCase(ttlAcc.accountNo)) {

                                        account.accountid = ttlAcc.accountNo;
                                        account.sessionid = ttlAcc.session;
                                        account.account_name = ttlAcc.acctName;
                                        // acctType is upper-cased so the CUST, CASH and MRGN
                                        // comparisons in refreshAccountDisplay match any case; a
                                        // null type becomes "".
                                        account.acctype = ttlAcc.acctType != null ? ttlAcc.acctType.toUpperCase() : "";
                                        account.acctype_name = ttlAcc.acctTypeName;
                                        account.aecode = ttlAcc.aeCode;
                                        account.margin_max = ttlAcc.marginMax;
                                        account.ttlFlag = ttlAcc.ttlFlag;
                                        // Empty mobile fields from the server are not copied, so
                                        // the fresh model keeps its defaults for them.
                                        if(!TextUtils.isEmpty(ttlAcc.mobcountry)) {
                                            account.mobcountry = ttlAcc.mobcountry;
                                        }
                                        if(!TextUtils.isEmpty(ttlAcc.mobile)) {
                                            account.mobile = ttlAcc.mobile;
                                        }
                                        break;
                                    }
                                }

                                // 把登录账户写入缓存
                                ArrayList<TradeAccountModel> accountArrayList = null;
                                // Upserts the logged-in account into the JSON list under
                                // "key_account_list". An entry with the same accountid is replaced
                                // in place; otherwise the account is appended, and earlier entries
                                // keep their order.
                                String accountListArrayStr = Prefs.getInstance().getString("key_account_list");
                                if (!TextUtils.isEmpty(accountListArrayStr)) {
                                    accountArrayList = JsonUtil.fromJson(accountListArrayStr, new TypeToken<ArrayList<TradeAccountModel>>(){}.getType());
                                    if (accountArrayList != null) {
                                        int indexToRemove = -1;
                                        for(int i = 0; i < accountArrayList.size(); i++) {
                                            // The loop variable shadows the field, which is why
                                            // the field is reached as
                                            // TradePasswordActivity.this.account.
                                            TradeAccountModel account = accountArrayList.get(i);
                                            if(account != null && account.accountid.equals(TradePasswordActivity.this.account.accountid)) {
                                                indexToRemove = i;
                                                break;
                                            }
                                        }

                                        if(indexToRemove == -1) {
                                            accountArrayList.add(TradePasswordActivity.this.account);
                                        } else {
                                            accountArrayList.set(indexToRemove, TradePasswordActivity.this.account);
                                        }
                                    }
                                }
                                // When nothing was stored, or the stored text parsed to null, a
                                // one-element list is started instead.
                                if (accountArrayList == null) {
                                    accountArrayList = new ArrayList<>();
                                    accountArrayList.add(account);
                                }
                                String accountStr = JsonUtil.toJson(accountArrayList);
                                Prefs.getInstance().putString("key_account_list", accountStr);

                                progressBar.setVisibility(View.GONE);
                                refreshAccountDisplay();

                                // A cached activation string, as written by authorizeWithSmsCode
                                // on success, skips SMS and goes straight to token mode.
                                String encryptQRCode = Prefs.getInstance().getString(account.accountid);
                                if (!TextUtils.isEmpty(encryptQRCode)) {
                                    state = 4;
                                    showTokenMode();
                                } else {

                                    if ("M551532".equalsIgnoreCase(accountId)) {
                                        state = 4;
                                        showTokenMode();
                                    } else {
                                        // Otherwise the dialog moves to stage 2, swaps the
                                        // password form for the SMS layout, and requests a code,
                                        // which also starts the countdown.
                                        state = 2;

                                        tradePasswordInput.setVisibility(View.GONE);
                                        tradeAccountInput.setVisibility(View.GONE);

                                        phoneAuthorLayout.setVisibility(View.VISIBLE);
                                        submitButton.setVisibility(View.VISIBLE);

                                        requestSmsCode();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            }

            @Override
            public void onServerError(int code, String message) {
                Logger.log("TradePasswordActivity", "loginByTradeAccount onServerError, " + message);
                Toast.makeText(TradePasswordActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        };
        httpHandler.setUseSynchronousMode(false);
        ServerApiClient.getInstance(this).doPost(ApiPaths.host + ApiPaths.loginPath, this, body, httpHandler);
    }

    /**
     * Asks the server, via the signed apply path, to send an SMS code for accountId. On success,
     * the returned result string is shown in the phone number view.
     */
    public void sendAuthCode(final String accountId, final String sessionId) {
        // 参数
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        String traceString = "and" + System.currentTimeMillis();
        params.put("traceLogId", traceString);
        params.put("accountNo", accountId);
        params.put("channel", "TOKEN");

        // Sorted keys give the signed text the order accountNo, channel, traceLogId.
        Map<String, Object> orderedParams = new TreeMap<String, Object>(params);

        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String jsonParams = gson.toJson(orderedParams);
        Logger.log("TradePasswordActivity", "sendAuthCode, jsonParams = " + jsonParams);

        RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"), jsonParams);

        String timestamp = null;
        if(ServerApiClient.serverTimeDelta != 0) {
            timestamp = "" + (System.currentTimeMillis() + ServerApiClient.serverTimeDelta);
        } else {
            timestamp = "" + System.currentTimeMillis();
        }
        String signature = HashUtil.MD5.digest(jsonParams + timestamp);
        HttpResponseHandler httpHandler = new HttpResponseHandler() {
            @Override
            public void onResponseFail(int code, String message, JsonElement data) {
                Logger.log("TradePasswordActivity", "sendAuthCode onResponseFail, " + data);

                try {
                    JsonObject json = data.getAsJsonObject();
                    String error_code = json.get("errorCode").getAsString();
                    String error_msg = json.get("errorMsg").getAsString();
                    // These two codes drop the dialog back to state 0 with the password field
                    // shown and the account field hidden. They also stop the countdown and
                    // re-enable the resend view; any other code puts the message into the phone
                    // number view.
                    if("AUTH200029".equals(error_code) || "AUTH200002".equals(error_code)) {
                        state = 0;

                        tradePasswordInput.setVisibility(View.VISIBLE);
                        tradeAccountInput.setVisibility(View.GONE);
                        phoneAuthorLayout.setVisibility(View.GONE);
                        submitButton.setVisibility(View.VISIBLE);

                        // Only the countdown tick (what 0) is cancelled; a running token refresh
                        // (what 1) is left alone.
                        timerHandler.removeMessages(0);
                        getSmsCodeView.setTextColor(getResources().getColor(R.color.color_1F8ADB));
                        getSmsCodeView.setText(getResources().getString(R.string.text_get_sms_code));
                        getSmsCodeView.setEnabled(true);
                        Toast.makeText(TradePasswordActivity.this, message, Toast.LENGTH_SHORT).show();
                    } else {
                        phoneNumberView.setText(message);
                    }
                } catch(Exception e) {
                    // A body that is not an object, or lacks errorCode or errorMsg, throws here
                    // and only toasts the message.
                    Toast.makeText(TradePasswordActivity.this, message, Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onResponseSuccess(String code, JsonElement data) {
                Logger.log("TradePasswordActivity", "sendAuthCode onResponseSuccess, " + data);
                if(data != null) {
                    try {
                        JsonObject json = data.getAsJsonObject();
                        boolean result = json.get("success").getAsBoolean();
                        if(result) {
                            // The result field is read as a plain string and shown exactly as
                            // returned.
                            String phoneNumber = json.get("result").getAsString();
                            phoneNumberView.setText(phoneNumber);
                        }
                    } catch (Exception e) {

                    }
                }
            }

            @Override
            public void onServerError(int code, String message) {
                Logger.log("TradePasswordActivity", "sendAuthCode onServerError, " + message);
                Toast.makeText(TradePasswordActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        };
        httpHandler.setUseSynchronousMode(false);
        ServerApiClient.getInstance(CMBITokenApp.instance).doPostWithSignature(ApiPaths.host + ApiPaths.applyPath, this, body, httpHandler, signature, timestamp);
    }
}
