/*
 * Shows the terms of use in a WebView, with a progress bar visible while each page loads. Tapping
 * accept records acceptance in shared preferences under PrefsHelper's key, opens HomeActivity and
 * closes this screen.
 */
package kaz.aircleaner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.ui.PrefsHelper;

public class TermsActivity extends Activity {
    WebView webView;
    private ProgressBar loadingProgress;

    public void btnAcceptTerms_Click(View view)
    {
        // commit writes synchronously, so the accepted flag is stored before HomeActivity starts.
        SharedPreferences preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        preferences.edit().putBoolean(PrefsHelper.termsAndConditionsKey(this), true).commit();
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState)
    {
        // requestWindowFeature has to run before setContentView; here it precedes super.onCreate
        // as well.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        webView = (WebView) findViewById(R.id.wvTerms);

        // Overview mode with a wide viewport fits the page to the screen width, and pinch zoom
        // stays available.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);

        loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);


        // Setting any WebViewClient keeps link navigation inside this WebView; its callbacks show
        // the progress bar when each page starts and hide it when the page finishes.
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
            @Override
            public void onPageFinished(WebView view, String url) {

                loadingProgress.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                loadingProgress.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }


        };

        webView.setWebViewClient(webViewClient);
        // The page is fetched from the network on each creation; nothing is cached by this code.
        webView.loadUrl("https://www.vendor-portal.example/terms-of-use");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.terms, menu);
        return true;
    }

}
