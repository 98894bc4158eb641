/*
 * End-to-end Robolectric tests of TradePasswordActivity against a local GatewayStub that prints
 * the SMS codes and token seeds it issues into output. The tests read those lines back with
 * printed to enter the codes, and compute the expected six-digit token from the seed with totp.
 * Each test starts a new gateway on a free port and points ApiPaths.host at it; some replace the
 * host with a MockWebServer that gives canned replies. waitFor, text and shown are also used by
 * the other screen tests.
 */
package com.melledex.lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.melledex.lp.http.ApiPaths;
import com.melledex.lp.http.model.TradeAccountModel;
import com.melledex.lp.ui.TradePasswordActivity;
import com.melledex.lp.ui.WebViewWrapperActivity;
import com.melledex.zylp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import gateway.GatewayStub;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import util.Prefs;

/** Login, SMS code request and check, and the token, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TradePasswordActivityTest {
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private GatewayStub gateway;

    @Before
    public void startGateway() throws Exception {
        // Port 0 lets the stub pick a free port, and the autoflushing UTF-8 stream makes each
        // printed line visible to printed at once.
        gateway = new GatewayStub(0, new PrintStream(output, true, "UTF-8"));
        // ApiPaths.host is static, so the requests the screen builds from it during this test go
        // to the stub.
        ApiPaths.host = "http://127.0.0.1:" + gateway.port();
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 10 s, idling the main looper on each round so that posted callbacks and
        // UI updates run before the check.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * With a null accountId the intent has no extras and the login form is filled in by hand;
     * otherwise a CASH account and the state are passed, as the account list does.
     */
    static TradePasswordActivity open(String accountId, int state) {
        Intent intent = new Intent();
        if (accountId != null) {
            TradeAccountModel account = new TradeAccountModel();
            account.accountid = accountId;
            account.acctype = "CASH";
            intent.putExtra("account", account).putExtra("state", state);
        }
        return Robolectric.buildActivity(TradePasswordActivity.class, intent).setup().get();
    }

    private static void submit(Activity activity, int inputId, String value) {
        ((TextView) activity.findViewById(inputId)).setText(value);
        activity.findViewById(R.id.btn_submit).performClick();
    }

    private String printed(String what, String accountId) {
        // Matches lines such as SMS code C100001 followed by a word, and keeps the last match, so
        // a resent code replaces the earlier one; returns null when nothing was printed.
        Matcher matcher = Pattern.compile(what + " " + accountId + " (\\w+)").matcher(output.toString());
        String last = null;
        while (matcher.find()) last = matcher.group(1);
        return last;
    }

    private TradePasswordActivity login(String accountId, String password) throws Exception {
        // Each call builds a fresh activity, so repeated logins in one test are separate screens.
        TradePasswordActivity activity = open(null, 0);
        ((TextView) activity.findViewById(R.id.input_trade_account)).setText(accountId);
        submit(activity, R.id.input_trade_password, password);
        return activity;
    }

    private TradePasswordActivity activate(String accountId, String password) throws Exception {
        TradePasswordActivity activity = login(accountId, password);
        // A printed code means the login got as far as the SMS step, so waiting for it also waits
        // for the login.
        waitFor(() -> printed("SMS code", accountId) != null);
        submit(activity, R.id.sms_code_input, printed("SMS code", accountId));
        waitFor(() -> shown(activity, R.id.token_layout));
        return activity;
    }

    private static String totp(String seed, long seconds) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(HexFormat.of().parseHex(seed), "HmacSHA1"));
        // The counter is the number of 60 s steps, as an 8-byte big-endian long; at 125 s it is 2.
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(seconds / 60).array());
        // The low 4 bits of the last of the 20 HMAC-SHA1 bytes choose where 4 bytes are read, and
        // clearing the sign bit keeps the value non-negative.
        int code = ByteBuffer.wrap(hash, hash[19] & 15, 4).getInt() & 0x7fffffff;
        // Keeps the last six digits with leading zeros, so 1234 becomes 001234.
        return String.format("%06d", code % 1000000);
    }

    private String currentToken(String accountId) throws Exception {
        // The seed is the last one printed for the account, so it matches the most recent
        // activation.
        return totp(printed("Token seed", accountId), System.currentTimeMillis() / 1000);
    }

    @Test
    public void emptyAccountOrPasswordOnlyShowsAToast() throws Exception {
        TradePasswordActivity activity = login("", "112233");
        assertEquals("请输入交易账户", ShadowToast.getTextOfLatestToast());
        ((TextView) activity.findViewById(R.id.input_trade_account)).setText("C100001");
        submit(activity, R.id.input_trade_password, "");
        assertEquals("请输入交易密码", ShadowToast.getTextOfLatestToast());
        // Gives any request a moment to reach the gateway, then expects the gateway to have
        // printed nothing.
        Thread.sleep(200);
        assertEquals("", output.toString());
    }

    @Test
    public void loginSavesTheAccountOnceAndRequestsTheSmsCode() throws Exception {
        // The account is already saved as MRGN; after login the test expects a single entry for
        // it, now CASH, rather than a second copy.
        Prefs.getInstance().putString("key_account_list", "[{\"accountid\":\"C100001\",\"acctype\":\"MRGN\"}]");
        TradePasswordActivity activity = login("C100001", "112233");
        waitFor(() -> "138****0000".equals(text(activity, R.id.phone_number_view)));

        String saved = Prefs.getInstance().getString("key_account_list");
        assertTrue(saved, saved.matches("\\[\\{\"accountid\":\"C100001\",\"acctype\":\"CASH\".*\\}\\]"));
        assertTrue(shown(activity, R.id.phone_author_layout));
        assertEquals("C100001", text(activity, R.id.text_trade_account));
        assertEquals("现金账户", text(activity, R.id.account_type_view));
        // The signed SMS code request was accepted; the link counts down 60 s, then is back.
        assertTrue(printed("SMS code", "C100001").matches("\\d{6}"));
        assertFalse(activity.findViewById(R.id.get_sms_code).isEnabled());
        // Advances the main looper's clock past the 60 s countdown without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("获取验证码", text(activity, R.id.get_sms_code));
        assertTrue(activity.findViewById(R.id.get_sms_code).isEnabled());
        activity.findViewById(R.id.get_sms_code).performClick();
        // Splitting on that text gives three parts once two codes have been printed, so this waits
        // for the second request.
        waitFor(() -> output.toString().split("SMS code C100001").length == 3);
    }

    @Test
    public void wrongPasswordShowsTheMessageAndThreeOpenTheUnlockPage() throws Exception {
        login("C100001", "000000");
        // Waits for the first failure's toast so the three attempts reach the gateway in order.
        waitFor(() -> "交易密码错误，还可尝试2次".equals(ShadowToast.getTextOfLatestToast()));
        login("C100001", "000000");
        TradePasswordActivity activity = login("C100001", "000000");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent unlock = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewWrapperActivity.class.getName(), unlock.getComponent().getClassName());
        // The third wrong password opens the unlock page for this account on the current host, and
        // no account list is saved.
        assertEquals(ApiPaths.host + "/app/settle/unlock?accountid=C100001", unlock.getStringExtra("url"));
        assertNull(Prefs.getInstance().getString("key_account_list"));
    }

    @Test
    public void serverErrorShowsAToast() throws Exception {
        // With the gateway stopped the connection is refused, which should give the network error
        // toast.
        gateway.stop();
        login("C100001", "112233");
        waitFor(() -> "网络请求异常，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void smsCodeRequestWithoutLoginGoesBackToThePassword() throws Exception {
        // Opening in state 2 without a login in this session; the toast and layout checks expect
        // the password input back instead of the SMS step.
        TradePasswordActivity activity = open("C100001", 2);
        waitFor(() -> "请先登录交易账户".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(activity, R.id.input_trade_password));
        assertFalse(shown(activity, R.id.phone_author_layout));
        submit(activity, R.id.input_trade_password, "112233");
        waitFor(() -> printed("SMS code", "C100001") != null);
    }

    @Test
    public void smsCheckActivatesTheToken() throws Exception {
        TradePasswordActivity activity = login("M200002", "445566");
        waitFor(() -> printed("SMS code", "M200002") != null);
        // An empty code only gives a toast; the real code is then entered into the same field.
        submit(activity, R.id.sms_code_input, "");
        assertEquals("请输入短信验证码", ShadowToast.getTextOfLatestToast());
        submit(activity, R.id.sms_code_input, printed("SMS code", "M200002"));
        waitFor(() -> shown(activity, R.id.token_layout));

        assertEquals(currentToken("M200002"), text(activity, R.id.token_code_view));
        assertEquals("动态令牌", text(activity, R.id.title_view));
        // The activation code is stored under the account id; the test checks only its FT1 prefix.
        assertTrue(Prefs.getInstance().getString("M200002").startsWith("FT1"));
    }

    @Test
    public void wrongSmsCodeShowsTheGatewayMessageAndTheInputsAgain() throws Exception {
        TradePasswordActivity activity = login("C100001", "112233");
        waitFor(() -> printed("SMS code", "C100001") != null);
        // Putting 1 in front of the six-digit code makes a seven-digit wrong code.
        submit(activity, R.id.sms_code_input, "1" + printed("SMS code", "C100001"));
        waitFor(() -> "短信验证码错误或已失效".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(activity, R.id.phone_author_layout) && shown(activity, R.id.btn_submit));
        // Nothing is stored for the account after a rejected code.
        assertNull(Prefs.getInstance().getString("C100001"));
    }

    @Test
    public void damagedActivationCodeShowsItsOtpError() throws Exception {
        MockWebServer server = new MockWebServer();
        // The two canned replies answer, in order, the SMS code request and the SMS check.
        server.enqueue(new MockResponse().setBody("{\"success\":true,\"result\":\"138****0000\"}"));
        // A well-formed success reply whose activation code fails the app's own check, so the
        // error comes from the client rather than the server.
        server.enqueue(new MockResponse().setBody("{\"success\":true,\"result\":{\"tokenActivecode\":\"FT1" + "0".repeat(72) + "\"}}"));
        server.start();
        ApiPaths.host = "http://127.0.0.1:" + server.getPort();
        TradePasswordActivity activity = open("C100001", 2);
        waitFor(() -> "138****0000".equals(text(activity, R.id.phone_number_view)));
        submit(activity, R.id.sms_code_input, "123456");
        waitFor(() -> "激活码校验失败，请重新激活".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(Prefs.getInstance().getString("C100001"));
        assertTrue(shown(activity, R.id.phone_author_layout));
        server.shutdown();
    }

    @Test
    public void tokenModeShowsTheCurrentCodeRefreshesAndFinishesWithTheSlide() throws Exception {
        activate("C100001", "112233");
        // A second screen in state 4 for the account that is now activated shows its token.
        TradePasswordActivity activity = open("C100001", 4);
        TextView token = activity.findViewById(R.id.token_code_view);
        assertEquals(currentToken("C100001"), token.getText().toString());
        token.setText("");
        // After one 60 s step the screen must have refilled the cleared code by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(currentToken("C100001"), token.getText().toString());
        token.setText("");
        token.performClick();
        assertEquals(currentToken("C100001"), token.getText().toString());

        activity.findViewById(R.id.btn_close).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(R.anim.trans_slide_down, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void withoutAnAccountTheTokenIsEmptyAndNoSmsCodeIsRequested() throws Exception {
        Prefs.getInstance().putString("key_account_list", "[{\"accountid\":\"C100001\"}]");
        // Prefs holds an account but the intent carries none, and the token view stays empty even
        // after a click.
        TradePasswordActivity token = Robolectric.buildActivity(TradePasswordActivity.class, new Intent().putExtra("state", 4)).setup().get();
        token.findViewById(R.id.token_code_view).performClick();
        assertEquals("", text(token, R.id.token_code_view));
        Robolectric.buildActivity(TradePasswordActivity.class, new Intent().putExtra("state", 2)).setup();
        // State 2 without an account must send nothing, which the empty gateway output confirms.
        Thread.sleep(200);
        assertEquals("", output.toString());
    }

    @Test
    public void demoAccountGoesStraightToTheFixedToken() throws Exception {
        // This account and password go straight to the token screen with the fixed code from
        // StringUtil, and no SMS code is ever printed for it.
        TradePasswordActivity activity = login("M551532", "551532");
        waitFor(() -> shown(activity, R.id.token_layout));
        assertEquals("246810", text(activity, R.id.token_code_view));
        assertNull(printed("SMS code", "M551532"));
        TradePasswordActivity fromList = open("M551532", 2);
        assertEquals("246810", text(fromList, R.id.token_code_view));
        // In this mode the submit button just closes the screen.
        fromList.findViewById(R.id.btn_submit).performClick();
        assertTrue(fromList.isFinishing());
    }

    @Test
    public void leavingTheScreenCancelsItsPendingRequest() throws Exception {
        MockWebServer server = new MockWebServer();
        // The only reply is held back 1 s, long enough to destroy the screen before it arrives.
        server.enqueue(new MockResponse().setHeadersDelay(1, TimeUnit.SECONDS)
                .setBody("{\"success\":true,\"result\":{\"extend\":{\"accountList\":[{\"accountNo\":\"C100001\"}]}}}"));
        server.start();
        ApiPaths.host = "http://127.0.0.1:" + server.getPort();
        ActivityController<TradePasswordActivity> controller = Robolectric.buildActivity(TradePasswordActivity.class).setup();
        ((TextView) controller.get().findViewById(R.id.input_trade_account)).setText("C100001");
        submit(controller.get(), R.id.input_trade_password, "112233");
        // Returns once the request has reached the server, so the screen is destroyed while the
        // reply is still pending.
        server.takeRequest();
        controller.pause().stop().destroy();
        // Sleeps past the reply, then idles the looper so that any callback would have run; the
        // assertions expect no saved list and no toast.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Prefs.getInstance().getString("key_account_list"));
        assertNull(ShadowToast.getTextOfLatestToast());
        server.shutdown();
    }
}
