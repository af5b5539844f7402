/*
 * Shows the news page that showNewsPage asks for: getNewsPageUrl on the url and platform extras,
 * in a web view that keeps every followed link. When the page is closed, the callback pair from
 * the extras is told once.
 */
package com.hg.framework;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class NewsPageActivity extends Activity
{
    private int callbackObject;
    private int callbackMethod;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        callbackObject = getIntent().getIntExtra("com.hg.news.extra.callbackObject", 0);
        callbackMethod = getIntent().getIntExtra("com.hg.news.extra.callbackMethod", 0);
        String platform = getIntent().getStringExtra("com.hg.news.extra.platform");
        String url = getIntent().getStringExtra("com.hg.news.extra.url");

        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView pView, String pUrl)
            {
                pView.loadUrl(pUrl);
                return true;
            }
        });
        webView.loadUrl(FrameworkWrapper.getNewsPageUrl(url, platform));
        setContentView(webView);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (isFinishing())
        {
            NativeMessageHandler.fireNativeCallback(callbackObject, callbackMethod, "");
        }
    }
}
