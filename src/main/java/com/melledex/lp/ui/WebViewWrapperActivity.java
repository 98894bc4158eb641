package com.melledex.lp.ui;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the web page given by the "url" extra, titled by "topTitle" when given.
 */
public class WebViewWrapperActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);

        String title = getIntent().getStringExtra("topTitle");
        if (title != null) {
            setTitle(title);
        }
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
