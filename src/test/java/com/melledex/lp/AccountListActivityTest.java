/*
 * Robolectric tests of the account list screen: rows built from the saved account list in Prefs,
 * the label and icon for each type, the intents sent to TradePasswordActivity, deleting a row, and
 * pressing back twice to exit. Tests that need accounts write them to Prefs before launching,
 * because the screen reads them when it is created. The shown helper is shared from
 * TradePasswordActivityTest.
 */
package com.melledex.lp;

import static com.melledex.lp.TradePasswordActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melledex.lp.http.model.TradeAccountModel;
import com.melledex.lp.ui.AccountListActivity;
import com.melledex.lp.ui.TradePasswordActivity;
import com.melledex.zylp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import util.Prefs;

/** The account list. */
@RunWith(RobolectricTestRunner.class)
public class AccountListActivityTest {
    /**
     * Two accounts, one of type CASH and one of type MRGN, in the JSON form stored under
     * key_account_list.
     */
    private static final String ACCOUNTS = "[{\"accountid\":\"C100001\",\"acctype\":\"CASH\"},{\"accountid\":\"M200002\",\"acctype\":\"MRGN\"}]";

    private static AccountListActivity launch() {
        // setup drives create, start and resume, so the rows already exist by the time this
        // returns.
        return Robolectric.buildActivity(AccountListActivity.class).setup().get();
    }

    private static ViewGroup rows(AccountListActivity activity) {
        return activity.findViewById(R.id.account_view_container);
    }

    private static Intent click(AccountListActivity activity, View view) {
        view.performClick();
        // Returns the intent the click started, or null if there is none; getNextStartedActivity
        // also consumes it, so each click's intent is read fresh.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void listsEachSavedAccountWithItsTypeAndOpensIt() {
        Prefs.getInstance().putString("key_account_list", ACCOUNTS);
        Prefs.getInstance().putString("M200002", "FT1code");
        AccountListActivity activity = launch();
        ViewGroup rows = rows(activity);
        assertEquals(2, rows.getChildCount());
        String[][] expected = {{"C100001", "现金账户"}, {"M200002", "融资账户"}};
        int[] icons = {R.mipmap.ic_money_account, R.mipmap.ic_margin_account};
        for (int i = 0; i < 2; i++) {
            View row = rows.getChildAt(i);
            assertEquals(expected[i][0], ((TextView) row.findViewById(R.id.account)).getText().toString());
            assertEquals(expected[i][1], ((TextView) row.findViewById(R.id.account_type)).getText().toString());
            ImageView icon = row.findViewById(R.id.icon_add_user_account);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // With accounts listed, the view that the empty-list test clicks to add an account must be
        // hidden.
        assertFalse(shown(activity, R.id.rlayout_add_user_account));

        Intent cash = click(activity, rows.getChildAt(0).findViewById(R.id.rlayout_add_user_account));
        assertEquals(TradePasswordActivity.class.getName(), cash.getComponent().getClassName());
        assertEquals("C100001", ((TradeAccountModel) cash.getSerializableExtra("account")).accountid);
        assertEquals(2, cash.getIntExtra("state", 0));
        // The cash row sends state 2 and the margin row, whose id also has a stored code, sends
        // state 4.
        assertEquals(4, click(activity, rows.getChildAt(1).findViewById(R.id.rlayout_add_user_account)).getIntExtra("state", 0));
        Intent add = click(activity, activity.findViewById(R.id.add_more_account));
        assertEquals(TradePasswordActivity.class.getName(), add.getComponent().getClassName());
        // Adding an account passes no extras at all, unlike a row click, which passes the account
        // and a state.
        assertNull(add.getExtras());
    }

    @Test
    public void withNoAccountsTheAddViewOpensTheLogin() {
        AccountListActivity activity = launch();
        // This relies on Prefs starting empty, which Robolectric gives each test afresh.
        assertEquals(0, rows(activity).getChildCount());
        assertFalse(shown(activity, R.id.add_more_account));
        Intent add = click(activity, activity.findViewById(R.id.rlayout_add_user_account));
        assertEquals(TradePasswordActivity.class.getName(), add.getComponent().getClassName());
    }

    @Test
    public void deleteRemovesTheRowTheAccountAndItsCode() {
        Prefs.getInstance().putString("key_account_list", ACCOUNTS);
        Prefs.getInstance().putString("M200002", "FT1code");
        AccountListActivity activity = launch();
        // Deletes the second row, M200002.
        rows(activity).getChildAt(1).findViewById(R.id.tv_delete).performClick();
        assertEquals(1, rows(activity).getChildCount());
        // The test expects the account's code to be overwritten with an empty string, so getString
        // returns "" rather than null.
        assertEquals("", Prefs.getInstance().getString("M200002"));
        // A fresh launch reads Prefs again, which shows the shorter list was saved and not only
        // removed from the view.
        assertEquals(1, rows(launch()).getChildCount());
        assertTrue(Prefs.getInstance().getString("key_account_list").contains("C100001"));
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        AccountListActivity activity = launch();
        // The same key event is sent twice: the first only shows the toast, and the second, well
        // within two seconds, finishes the activity.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }
}
