/*
 * Shows the server's forgot-password page in a WebView with JavaScript on, and goes back through
 * the container when the back control is tapped.
 */
package com.brireto.login;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.brireto.R;
import com.brireto.baseui.BaseContainedView;
import com.brireto.baseui.ViewContainer;
import com.brireto.server.API;

public class ForgotPasswordView extends BaseContainedView {
    WebView webView;

    public ForgotPasswordView(Context context, ViewContainer container, Bundle arguments) {
        super(context, container, arguments);
        inflate(getContext(), R.layout.view_forgot_password, this);
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(API.FORGOT_PASSWORD);
        // The back control's id is resolved from a different R class than the layout's.
        findViewById(com.beltemex.butterfly.maps.R.id.back).setOnClickListener(this::onBackClick);
    }

    void onBackClick(View view){
        onBackPressed();
    }
}
