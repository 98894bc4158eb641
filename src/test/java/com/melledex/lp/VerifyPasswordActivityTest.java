/*
 * Robolectric tests that drive VerifyPasswordActivity through its privacy-statement dialog, the
 * two-step setting of a four-digit unlock password, and unlocking. Each check reads what the
 * screen shows, what Prefs holds under key_switch_privacy_statement and key_app_open_password, and
 * which activity was started next. The unlock test stores a password in Prefs before launching,
 * and that stored value is what makes the screen ask for unlocking rather than for a new password.
 */
package com.melledex.lp;

import static com.melledex.lp.TradePasswordActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.melledex.lp.ui.AccountListActivity;
import com.melledex.lp.ui.VerifyPasswordActivity;
import com.melledex.lp.ui.WebViewWrapperActivity;
import com.melledex.zylp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import util.Prefs;

/** The privacy statement, setting the unlock password, unlocking. */
@RunWith(RobolectricTestRunner.class)
public class VerifyPasswordActivityTest {

    /**
     * setup() runs the activity through create, start, resume and becoming visible, so the privacy
     * dialog and the tips text exist before a test reads them.
     */
    private static VerifyPasswordActivity launch() {
        return Robolectric.buildActivity(VerifyPasswordActivity.class).setup().get();
    }

    /**
     * No test presses a confirm button after typing, so every assertion relies on the activity
     * reacting to the text change itself.
     */
    private static void type(Activity activity, String digits) {
        ((TextView) activity.findViewById(R.id.ppe_pwd)).setText(digits);
    }

    private static void assertOpened(Activity activity, Class<?> screen) {
        // The shadow hands out each started intent only once and gives null when none is queued,
        // so a missing start fails the test on the next line.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }

    @Test
    public void agreeingToThePrivacyStatementIsKept() {
        launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_agree).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(Prefs.getInstance().getBoolean("key_switch_privacy_statement", false));
        launch();
        // getShownDialogs counts every dialog shown during the test, so a count of one means the
        // second launch, with the flag stored, showed no dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void decliningShowsTheSecondTextFromWhichOneGoesBackOrExits() {
        VerifyPasswordActivity activity = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The same TextView is reused for both texts, so it is kept here to read the replaced text
        // after the decline click.
        TextView content = dialog.findViewById(R.id.content_view);
        dialog.findViewById(R.id.btn_not_agree).performClick();
        assertTrue(content.getText().toString().startsWith("我们将充分尊重并保护您的隐私"));
        assertEquals("去同意", ((TextView) dialog.findViewById(R.id.btn_agree)).getText().toString());

        // The second text carries clickable spans, and the first one opens the web wrapper with
        // the page address in the "url" extra.
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        links[0].onClick(content);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewWrapperActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://app.example/appweb/knowledge/detail?id=548", web.getStringExtra("url"));

        // In the second state btn_agree is labelled "去同意" and leads back to the first text without
        // storing consent.
        dialog.findViewById(R.id.btn_agree).performClick();
        assertTrue(content.getText().toString().startsWith("欢迎使用"));
        // The first decline returns to the second text and the second decline closes the dialog
        // and finishes the activity, leaving the flag false.
        dialog.findViewById(R.id.btn_not_agree).performClick();
        dialog.findViewById(R.id.btn_not_agree).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
        assertFalse(Prefs.getInstance().getBoolean("key_switch_privacy_statement", false));
    }

    @Test
    public void settingTheUnlockPasswordNeedsTheSameDigitsTwice() {
        VerifyPasswordActivity activity = launch();
        assertEquals("请设置4位解锁密码", text(activity, R.id.tips_view));
        type(activity, "1234");
        assertEquals("请再次输入解锁密码", text(activity, R.id.tips_view));
        // A mismatched second entry sends the screen back to the first step and stores nothing, so
        // the pair below starts a new setup.
        type(activity, "5678");
        assertEquals("两次输入的密码不一致，请重新设置", text(activity, R.id.wrong_info_view));
        assertEquals("请设置4位解锁密码", text(activity, R.id.tips_view));
        assertNull(Prefs.getInstance().getString("key_app_open_password"));

        type(activity, "1234");
        type(activity, "1234");
        assertEquals("1234", Prefs.getInstance().getString("key_app_open_password"));
        assertOpened(activity, AccountListActivity.class);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unlockOpensTheAccountListOnlyForTheRightDigits() {
        Prefs.getInstance().putString("key_app_open_password", "2468");
        VerifyPasswordActivity activity = launch();
        assertEquals("请输入解锁密码", text(activity, R.id.tips_view));
        // A three-digit entry comes first; the null check below shows that neither it nor the
        // wrong code started an activity.
        type(activity, "123");
        type(activity, "1357");
        assertEquals("解锁密码错误，请重新输入", text(activity, R.id.wrong_info_view));
        // The field is cleared after a wrong code, so the next digits are typed into an empty
        // field.
        assertEquals("", text(activity, R.id.ppe_pwd));
        assertNull(shadowOf(activity).getNextStartedActivity());
        type(activity, "2468");
        assertOpened(activity, AccountListActivity.class);
    }
}
