/*
 * Loads one web page into a WebView under a white status bar with dark icons; the cancel button
 * and every other finish close it with the bottom_to_top animation pair.
 */
package com.dalvatro;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvatro.constans.Constants;
import com.dalvatro.liuhai.StatusBarUtil;

/**
 * Shows the terms or privacy page named by the "url" extra; without one, the privacy page.
 */
public class PermissionActivity extends Activity {

    private static final String PRIVACY_URL = "http://www.portal.example/privacy_policy.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        // With dark true, dark icons stay readable on the opaque white bar; below Android 6.0 only
        // the colour changes.
        StatusBarUtil.setDarkWithBarColor(this, true, Constants.COLOR_TITLE_LH);
        findViewById(R.id.txt_top_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        String url = getIntent().getStringExtra("url");
        WebView webView = findViewById(R.id.web_view);
        // Links open inside this screen instead of an outside browser.
        webView.setWebViewClient(new WebViewClient());
        // TextUtils.isEmpty covers both a missing extra (null) and an empty string, so either one
        // falls back to PRIVACY_URL.
        webView.loadUrl(TextUtils.isEmpty(url) ? PRIVACY_URL : url);
    }

    @Override
    public void finish() {
        super.finish();
        // Called right after super.finish(), so this animation pair is used for closing this
        // screen.
        overridePendingTransition(R.anim.bottom_to_top_in, R.anim.bottom_to_top_out);
    }
}
