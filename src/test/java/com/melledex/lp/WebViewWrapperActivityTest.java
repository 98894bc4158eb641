/*
 * Robolectric test that launches WebViewWrapperActivity with "url" and "topTitle" extras and
 * checks that the page is loaded and the title is set.
 */
package com.melledex.lp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melledex.lp.ui.WebViewWrapperActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The web page. */
@RunWith(RobolectricTestRunner.class)
public class WebViewWrapperActivityTest {
    @Test
    public void loadsTheUrlTitledByTopTitle() {
        Intent intent = new Intent().putExtra("url", "https://app.example/unlock").putExtra("topTitle", "解锁密码");
        WebViewWrapperActivity activity = Robolectric.buildActivity(WebViewWrapperActivity.class, intent).setup().get();
        // The WebView is taken as the first child of the content frame, so this test assumes the
        // activity sets the WebView directly as its content view.
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://app.example/unlock", shadowOf(web).getLastLoadedUrl());
        assertEquals("解锁密码", activity.getTitle().toString());
    }
}
