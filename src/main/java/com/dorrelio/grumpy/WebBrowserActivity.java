package com.dorrelio.grumpy;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * In-app browser started by GrumpyActivity.launchExternalBrowser: a WebView that shows the
 * intent's "url" extra and opens the links tapped in it inside itself.
 */
public class WebBrowserActivity extends AppCompatActivity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    WebView webView = new WebView(this);
    webView.setWebViewClient(new WebViewClient());
    setContentView(webView);
    webView.loadUrl(getIntent().getStringExtra("url"));
  }
}
