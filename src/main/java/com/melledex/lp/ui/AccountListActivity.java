/*
 * Lists saved trade accounts, read as a JSON array from Prefs under "key_account_list", with one
 * inflated row per account. onResume rebuilds the rows each time, so the screen follows the stored
 * list. Tapping a row opens TradePasswordActivity with the account and a state of 4 or 2, chosen
 * by whether Prefs holds a non-empty string under that account's id; the add views open it with no
 * extras. Deleting a row rewrites the stored list and blanks that per-account entry. Back must be
 * pressed twice within two seconds to finish.
 */
package com.melledex.lp.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melledex.lp.http.model.TradeAccountModel;
import com.melledex.zylp.R;
import com.google.gson.reflect.TypeToken;

import util.JsonUtil;
import util.Prefs;
import util.ScreenUtil;

import java.util.ArrayList;

public class AccountListActivity extends BaseActivity implements View.OnClickListener{

    private RelativeLayout addUserAccountLayout;
    private LinearLayout accountContainer;
    /**
     * Time in milliseconds of the last back press that showed the exit toast. It starts at 0, so
     * the first press always shows the toast.
     */
    private long lastBackPressTime = 0;

    /**
     * Made visible together with addMoreAccountView when the stored list is non-empty, while
     * addUserAccountLayout is hidden.
     */
    private View addMoreAccountDivider;
    private TextView addMoreAccountView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_list);
        initViews();
    }

    private void initViews() {
        // On KitKat and later, status_bar_bg is shown and sized to the real status bar height so
        // content starts below it. On Lollipop and later the bar is made transparent and drawn
        // over; on KitKat it is made translucent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View statusBar = this.findViewById(R.id.status_bar_bg);
            statusBar.setVisibility(View.VISIBLE);
            int statusHeight = ScreenUtil.getStatusBarHeight(this);
            // A height of 0 or missing layout params leaves the view at its layout height.
            if (statusHeight > 0 && statusBar.getLayoutParams() != null)
                statusBar.getLayoutParams().height = statusHeight;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);

            } else {

                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);

            } else {

                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }

        }

        TextView titleView = findViewById(R.id.text_title);
        titleView.setText(R.string.app_name);

        View backView = findViewById(R.id.btn_back);
        // The back button is hidden, so leaving this screen goes through the double-press check in
        // onKeyDown.
        backView.setVisibility(View.GONE);

        addUserAccountLayout = findViewById(R.id.rlayout_add_user_account);
        addUserAccountLayout.setOnClickListener(this);

        accountContainer = findViewById(R.id.account_view_container);


        addMoreAccountDivider = findViewById(R.id.add_more_account_divider);
        addMoreAccountView = findViewById(R.id.add_more_account);
        addMoreAccountView.setOnClickListener(this);
    }

    /**
     * Rebuilds the account rows from Prefs. An empty or missing JSON string leaves accountList
     * null, and a null or empty list adds no rows and changes no visibility, so the add views keep
     * whatever state they already had.
     */
    private void loadAccountList() {

        // Needed because onResume calls this on every return; without it each resume would append
        // a second copy of every row.
        accountContainer.removeAllViews();
        String accountJson = Prefs.getInstance().getString("key_account_list");
        ArrayList<TradeAccountModel> accountList = null;
        if (!TextUtils.isEmpty(accountJson)) {
            accountList = JsonUtil.fromJson(accountJson, new TypeToken<ArrayList<TradeAccountModel>>() {
            }.getType());
        }

        if (accountList != null && !accountList.isEmpty()) {
            addUserAccountLayout.setVisibility(View.GONE);
            addMoreAccountView.setVisibility(View.VISIBLE);
            addMoreAccountDivider.setVisibility(View.VISIBLE);

            for (final TradeAccountModel account: accountList){
                // Null entries in the stored array are skipped rather than drawn as empty rows.
                if (account == null){
                    continue;
                }

                String acctype = account.acctype;
                // Captured as final so the delete handler below can match this row's account after
                // the loop has moved on.
                final String accountid = account.accountid;

                //LayoutInflater包含在Android SDK，用来将xml文件实例化成一个View(或其子类，比如某个控件)对象
                //用来加载view的布局文件
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                final View viewGroup = layoutInflater.inflate(R.layout.layout_personal_account_view, null);
                accountContainer.addView(viewGroup);


                ImageView imageView = viewGroup.findViewById(R.id.icon_add_user_account);
                TextView typeView = viewGroup.findViewById(R.id.account_type);
                TextView accountView = viewGroup.findViewById(R.id.account);
                accountView.setText(accountid);

                View layout = viewGroup.findViewById(R.id.rlayout_add_user_account);
                // Passes the account itself as a Serializable extra. State is 4 when Prefs holds a
                // non-empty string under the account id, and 2 otherwise; an id never stored, or
                // one blanked to "" by delete, gives 2.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle=new Bundle();
                        bundle.putSerializable("account",account);
                        if (!TextUtils.isEmpty(Prefs.getInstance().getString(account.accountid))){
                            bundle.putInt("state",4);

                        } else {
                            bundle.putInt("state",2);
                        }

                        Intent intent = new Intent();
                        intent.setClass(AccountListActivity.this, TradePasswordActivity.class);
                        intent.putExtras(bundle);
                        AccountListActivity.this.startActivity(intent);
                    }
                });
                View deleteBtn = viewGroup.findViewById(R.id.tv_delete);
                deleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Re-reads the stored list instead of using the one loaded for display, so
                        // deletions made from other rows since the last load are kept when this
                        // list is rewritten.
                        String accountJson = Prefs.getInstance().getString("key_account_list");
                        if (!TextUtils.isEmpty(accountJson)) {
                            ArrayList<TradeAccountModel> accountList = JsonUtil.fromJson(accountJson, new TypeToken<ArrayList<TradeAccountModel>>() {
                            }.getType());
                            for (int i = 0; i < accountList.size(); i++) {
                                TradeAccountModel account = accountList.get(i);
                                // The match is case-insensitive on accountid, and the loop returns
                                // after the first match, so duplicate ids leave later copies
                                // stored. Example: with stored ids [A1, a1], deleting the row for
                                // a1 removes A1 and keeps a1.
                                if (account != null && accountid.equalsIgnoreCase(account.accountid)) {
                                    accountList.remove(account);
                                    // Removes just this row's view; the visibility of the add
                                    // views is not recomputed until the next loadAccountList.
                                    accountContainer.removeView(viewGroup);

                                    String updateListJson = JsonUtil.toJson(accountList);
                                    Prefs.getInstance().putString("key_account_list",updateListJson);
                                    // Blanks the per-account entry keyed by the id, which the row
                                    // click reads to choose state 4 or 2.
                                    Prefs.getInstance().putString(accountid, "");
                                    return;
                                }
                            }
                        }
                    }
                });

                // CUST and CASH share the cash icon and label, and MRGN gets the margin ones. Any
                // other type keeps whatever icon and text the row layout defines.
                if ("CUST".equals(acctype) || "CASH".equals(acctype)){
                    imageView.setImageResource(R.mipmap.ic_money_account);
                    typeView.setText(getResources().getString(R.string.text_account));

                } else if ("MRGN".equals(acctype)){
                    imageView.setImageResource(R.mipmap.ic_margin_account);
                    typeView.setText(getResources().getString(R.string.text_account_magin));
                }
            }

        }
    }

    /**
     * Both add views open TradePasswordActivity without extras, unlike the row click, which sends
     * an account and a state.
     */
    @Override
    public void onClick(View view) {
        if (view == addUserAccountLayout || view == addMoreAccountView){
            Intent intent = new Intent(this, TradePasswordActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Back finishes only on a second press within 2000 ms of the one that showed the toast.
     * Example: a press at t=0 shows the toast and a press at t=1500 finishes; a press at t=2500
     * instead shows the toast again and restarts the window.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                lastBackPressTime = System.currentTimeMillis();
                Toast.makeText(this, getResources().getString(R.string.click_again_exit), Toast.LENGTH_SHORT).show();
            } else {
                finish();
            }
            // Returning true consumes back, so the default handling never runs for it.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reloading here rather than in onCreate makes the list follow Prefs each time this screen
     * comes back to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadAccountList();
    }
}
