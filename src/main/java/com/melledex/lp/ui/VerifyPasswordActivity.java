/*
 * Gates the app behind an unlock password kept in Prefs under "key_app_open_password". When none
 * is stored, the user enters a password twice and matching entries are saved; otherwise each entry
 * is compared with the stored one. A match opens AccountListActivity and finishes this screen.
 * Until "key_switch_privacy_statement" is true, a privacy dialog covers the screen; its consent
 * and decline views rewrite the same inflated view and swap the button handlers, and exiting from
 * the decline view finishes the activity. Links in the dialog text open in WebViewWrapperActivity
 * through LinkSpan.
 */
package com.melledex.lp.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.melledex.lp.widget.PayPwdEditText;
import com.melledex.zylp.R;

import dialog.DialogUtils;
import util.Prefs;
import util.ScreenUtil;

public class VerifyPasswordActivity extends BaseActivity{
    private TextView tipsView;
    private TextView wrongInfoView;
    private PayPwdEditText passwordEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_password);
        initViews();

        // The dialog is built only while the flag is false. Agreeing sets it, so later launches
        // skip the dialog; exiting leaves it false, so the dialog shows again.
        if (!Prefs.getInstance().getBoolean("key_switch_privacy_statement", false)) {
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_privacy_statement, null);
            privacyDialog = DialogUtils.createDialog(this, view, false);
            showPrivacyStatement(view);
            privacyDialog.show();
        }
    }

    /**
     * Stays null when the statement was already accepted. Only the dialog button handlers use it,
     * and those exist only when the dialog was created.
     */
    private Dialog privacyDialog;



    private void initViews() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View statusBar = this.findViewById(R.id.status_bar_bg);
            statusBar.setVisibility(View.VISIBLE);
            int statusHeight = ScreenUtil.getStatusBarHeight(this);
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

        }

        TextView titleView = findViewById(R.id.text_title);
        titleView.setText(R.string.app_name);

        View backView = findViewById(R.id.btn_back);
        backView.setVisibility(View.GONE);

        tipsView = findViewById(R.id.tips_view);
        wrongInfoView = findViewById(R.id.wrong_info_view);
        passwordEditText = findViewById(R.id.ppe_pwd);

        passwordEditText.initStyle(R.drawable.edit_num_bg, 4, 0.33f, R.color.color_4C627F, R.color.color_4C627F, 40);
        passwordEditText.setFocus();

        // A null value means no password has been set yet, which picks the setup prompt over the
        // unlock prompt.
        String unlockPassword = Prefs.getInstance().getString("key_app_open_password");
        if (unlockPassword == null){
            tipsView.setText(R.string.set_unlock_password);
        } else {
            tipsView.setText(R.string.input_unlock_password);
        }

        passwordEditText.setOnTextFinishListener(new PayPwdEditText.OnTextFinishListener() {
            // Holds the first entry during setup until the second entry confirms or rejects it. It
            // lives in this listener and is reset only where it is set back to null below.
            private String savedPassword = null;

            @Override
            public void onFinish(String password) {
                // Clears the error text first, so an old message never sits beside a new attempt.
                wrongInfoView.setText(null);
                // Read again on each entry rather than reusing the value from initViews, so the
                // mode follows what is stored now.
                String unlockPassword = Prefs.getInstance().getString("key_app_open_password");
                if (unlockPassword == null) {
                    // Setup path. Example: a first entry of 1234 is held and the prompt asks
                    // again. A second 1234 saves it and opens the account list; 1243 drops the
                    // held value and restarts setup with a mismatch message.
                    if (savedPassword == null) {
                        savedPassword = password;
                        tipsView.setText(R.string.set_unlock_password_again);
                        passwordEditText.clearText();
                    } else {
                        if (savedPassword.equals(password)) {
                            Prefs.getInstance().putString("key_app_open_password", savedPassword);
                            Intent intent = new Intent(VerifyPasswordActivity.this, AccountListActivity.class);
                            startActivity(intent);
                            finish();

                        } else {
                            passwordEditText.clearText();
                            tipsView.setText(R.string.set_unlock_password);
                            savedPassword = null;
                            wrongInfoView.setText(R.string.unlock_password_not_same);
                        }
                    }
                } else {
                    // Unlock path: a wrong entry shows an error and clears the field for another
                    // try.
                    if (unlockPassword.equals(password)) {
                        Intent intent = new Intent(VerifyPasswordActivity.this, AccountListActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        wrongInfoView.setText(R.string.unlock_password_wrong);
                        passwordEditText.clearText();
                    }
                }
            }
        });
    }

    /**
     * Fills the dialog with the consent text, then binds agree to accepting and decline to the
     * decline view. This method and showPrivacyDeclineStatement reuse the same view, and each
     * resets the text, the labels and both click handlers, so the user can move between them any
     * number of times.
     */
    private void showPrivacyStatement(final View view) {
        TextView msgView = view.findViewById(R.id.content_view);
        msgView.setText(Html.fromHtml("欢迎使用示例安全APP，在您使用我们提供的服务前，请务必仔细阅读" +
                "《<a href= \"https://app.example/appweb/knowledge/detail?id=548\">隐私政策</a>》详细条款，如您同意并接受全部条款，请点击“同意”开始接受我们的服务。<br/>"
        ));
        // Set before the text is read back, because a movement method makes the TextView hold its
        // text as a Spannable, which the cast below relies on.
        msgView.setMovementMethod(LinkMovementMethod.getInstance());
        try {

            CharSequence text = msgView.getText();
            int ends = text.length();
            Spannable sp = (Spannable) msgView.getText();
            URLSpan[] urls = sp.getSpans(0, ends, URLSpan.class);
            // Copies the text, drops every span, then puts a LinkSpan over each original URLSpan's
            // range, so links open in the app instead of through the default URL handling. Any
            // other spans from the HTML are dropped too. If anything here throws, the exception is
            // swallowed and the text keeps its plain URLSpans.
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            style.clearSpans();
            for (URLSpan url : urls) {
                LinkSpan myURLSpan = new LinkSpan(url.getURL());
                style.setSpan(myURLSpan, sp.getSpanStart(url),
                        sp.getSpanEnd(url),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            msgView.setText(style);
            msgView.setHighlightColor(getResources().getColor(
                    android.R.color.transparent)); //设置点击后的高亮颜色为透明

        } catch (Exception e) {

        }

        TextView protocolBtn = view.findViewById(R.id.btn_agree);
        TextView backBtn = view.findViewById(R.id.btn_not_agree);

        protocolBtn.setText(R.string.text_agree_and_continue);
        backBtn.setText(R.string.text_not_agree);

        // Agreeing dismisses the dialog and stores the flag that stops onCreate from building it
        // again.
        protocolBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    privacyDialog.dismiss();
                    Prefs.getInstance().putBoolean("key_switch_privacy_statement", true);
                } catch (Exception e) {
                }
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrivacyDeclineStatement(view);

            }
        });
    }

    /**
     * Shows the decline message in the same dialog view, with the same span swap applied to its
     * links. Its buttons either return to the consent text or close the dialog and finish this
     * activity without saving consent.
     */
    private void showPrivacyDeclineStatement(final View view) {

        TextView msgView = view.findViewById(R.id.content_view);
        msgView.setText(Html.fromHtml("我们将充分尊重并保护您的隐私，请您放心。<br/>" +
                "您可再次阅读" +
                "《<a href=\"https://app.example/appweb/knowledge/detail?id=548\">隐私政策</a>》，" +
                "如您同意我们的政策内容后，您可继续使用示例安全APP。"
        ));

        msgView.setMovementMethod(LinkMovementMethod.getInstance());
        try {
            CharSequence text = msgView.getText();
            int ends = text.length();
            Spannable sp = (Spannable) msgView.getText();
            URLSpan[] urls = sp.getSpans(0, ends, URLSpan.class);
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            style.clearSpans();
            for (URLSpan url : urls) {
                LinkSpan myURLSpan = new LinkSpan(url.getURL());
                style.setSpan(myURLSpan, sp.getSpanStart(url),
                        sp.getSpanEnd(url),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            msgView.setText(style);
            msgView.setHighlightColor(getResources().getColor(
                    android.R.color.transparent)); //设置点击后的高亮颜色为透明

        } catch (Exception e) {

        }

        TextView protocolBtn = view.findViewById(R.id.btn_agree);
        final TextView backBtn = view.findViewById(R.id.btn_not_agree);

        protocolBtn.setText(R.string.text_goto_agree);
        backBtn.setText(R.string.text_exit_app);

        protocolBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrivacyStatement(view);
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                privacyDialog.dismiss();
                finish();
            }
        });
    }

    /**
     * Clickable span that opens its URL in WebViewWrapperActivity and draws in color_3d7eff
     * without an underline.
     */
    private class LinkSpan extends ClickableSpan {

        private String url;

        public LinkSpan(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            // The URL goes in the "url" extra, and the highlight is reset to transparent so the
            // tapped link is not left tinted.
            Intent intent = new Intent(VerifyPasswordActivity.this, WebViewWrapperActivity.class);
            intent.putExtra("url", url);
            VerifyPasswordActivity.this.startActivity(intent);
            ((TextView) widget).setHighlightColor(getResources().getColor(
                    android.R.color.transparent));
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(getResources().getColor(R.color.color_3d7eff));
            ds.setUnderlineText(false);
        }
    }
}
