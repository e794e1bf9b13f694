/*
 * Fills the whole screen with a WebView created in code, with no layout resource, and loads the
 * help address that Url builds from this activity's context.
 */
package com.calvatro.allsmsgateway;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.calvatro.allsmsgateway.helper.Url;

/**
 * Shows the gateway server's help page.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(Url.getHelpUrl(this));
    }
}
