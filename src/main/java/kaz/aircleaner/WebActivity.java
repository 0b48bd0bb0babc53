/*
 * Full-screen browser screen that loads the URL passed in the intent and shows the passed
 * description as its title, with a menu fragment added once. Cookies are cleared before the first
 * load, and JavaScript, zoom and geolocation are enabled. Links ending in .pdf that do not contain
 * "view" and are not excludedPdfUrl go to an external PDF viewer instead of the WebView. BLE
 * scanning is switched off between onStart and onStop, while the screen is visible.
 */
package kaz.aircleaner;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.ui.MenuFragment;

public class WebActivity extends FragmentActivity {

    TextView titleView;
    WebView webView;
    String description;
    String url;
    private String excludedPdfUrl;
    private ProgressBar loadingProgress;
    /**
     * From API 22, removeAllCookies followed by flush writes the deletion to storage. Older
     * releases need CookieSyncManager created and synced around the older removal calls.
     */
    private void clearCookies() {
        // Remove cookie
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else
        {
            CookieSyncManager cookieSyncManager = CookieSyncManager
                    .createInstance(getBaseContext());
            cookieSyncManager.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncManager.stopSync();
            cookieSyncManager.sync();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Must come before setContentView; requesting a window feature after content is added
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        Intent intent = getIntent();
        description = intent.getStringExtra("kaz.aircleaner.SITEDESCRIPTIONMESSAGE");
        url = intent.getStringExtra("kaz.aircleaner.URLMESSAGE");

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the FragmentManager restores the menu fragment itself, so one is added
        // only when none is found, avoiding a duplicate.
        Fragment pnlMenu = fragmentManager.findFragmentById(R.id.pnlMenu);
        if (pnlMenu == null) {
            pnlMenu = new MenuFragment();
            Bundle extras = new Bundle();
            extras.putString("WebActivityDescription", description);
            pnlMenu.setArguments(extras);
            fragmentManager.beginTransaction()
                    .add(R.id.pnlMenu, pnlMenu)
                    .commit();
        }
        loadingProgress = findViewById(R.id.loading_progress);
        webView = findViewById(R.id.wvBrowser);
        WebViewClient webViewClient = new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                loadingProgress.setVisibility(View.GONE);
                // Uses the same PDF test as shouldOverrideUrlLoading; matching URLs skip the super
                // call, and the spinner is hidden either way.
                if (url.endsWith(".pdf") && !url.equalsIgnoreCase(excludedPdfUrl) && !url.contains("view")) {

                } else {
                    super.onPageFinished(view,url);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadingProgress.setVisibility(View.VISIBLE);

                // Hides the spinner after 4 s even if onPageFinished never arrives. Each page
                // start posts another timer, and none is cancelled.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.setVisibility(View.GONE);
                    }
                }, 4000L);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Example: a URL ending in /doc.pdf with no "view" anywhere opens externally,
                // while one whose path contains view stays in the WebView.
                if (url.endsWith(".pdf") && !url.equalsIgnoreCase(excludedPdfUrl) && !url.contains("view")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(url), "application/pdf");
                    // Grants the viewer app access to the URI it is handed.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    try {
                        webView.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // Handle absence of PDF app
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }

                    // Returning true stops the WebView from loading the URL itself.
                    return true;
                }
                return super.shouldOverrideUrlLoading(webView, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                // The base implementation forwards to the String overload, so the PDF check still
                // applies on releases that call this overload.
                return super.shouldOverrideUrlLoading(webView, request);
            }
        };

        ImageView ivBack = findViewById(R.id.web_view_back_img);
        titleView = findViewById(R.id.lblTitle);
        // Back steps through the WebView's history first and closes the screen only from the first
        // page; overridePendingTransition(0, 0) suppresses the transition animation.
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
                overridePendingTransition( 0, 0);
            }
        });
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        titleView.setText(description);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setSupportMultipleWindows(false);
        // Cookies are cleared before the load, so the page starts with none stored.
        clearCookies();
        webView.loadUrl(url);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.web, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The home button closes the screen rather than navigating within the page.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onStart()
    {
        super.onStart();
        // Paired with onStop, so scanning is off for exactly the visible lifetime of this screen.
        BLEService.setScanEnabled(false);
    }
    @Override
    protected void onStop()
    {
        super.onStop();
        BLEService.setScanEnabled(true);
    }
}
