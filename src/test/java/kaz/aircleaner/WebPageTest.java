/*
 * Checks that WebActivity pauses BLEService's scan while shown and lets it run once the page
 * stops. The scanner shadow's registered callbacks serve as the sign of a running scan. Bluetooth
 * is enabled before the service is created so it scans from the start, and tearDown resets the
 * static scan switch that a page may leave off.
 */
package kaz.aircleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The web page, opened from More's terms button, while BLEService scans for purifiers.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    private Application app;
    private ServiceController<BLEService> service;
    private BluetoothLeScanner scanner;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Robolectric starts with Bluetooth off; enabling it before the service is created lets
        // the service begin scanning when created.
        shadowOf(adapter).setEnabled(true);
        // Taken from the same adapter the service scans with, so its shadow lists the service's
        // scan callbacks.
        scanner = adapter.getBluetoothLeScanner();
        service = Robolectric.buildService(BLEService.class).create(); // scans while none is connected
    }

    @After
    public void tearDown() {
        BLEService.setScanEnabled(true); // a static: pages left open must not pause other tests' scans
        service.destroy();
    }

    private boolean scanning() {
        // Idling first lets any scan start or stop the code has posted take effect before the
        // callbacks are counted.
        ShadowLooper.idleMainLooper();
        return !shadowOf(scanner).getScanCallbacks().isEmpty();
    }

    private ActivityController<WebActivity> openTerms() {
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        more.findViewById(R.id.btnTerms).performClick();
        // The intent More started is read off the application's shadow and reused, so WebActivity
        // gets whatever extras More put in it.
        return Robolectric.buildActivity(WebActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    @Test
    public void pageShowsWithItsTitleAndPausesScanning() {
        assertTrue(scanning());

        ActivityController<WebActivity> web = openTerms();
        assertEquals("Terms of Use", ((TextView) web.get().findViewById(R.id.lblTitle)).getText().toString());
        assertEquals("https://www.vendor-portal.example/terms-of-use",
                shadowOf((WebView) web.get().findViewById(R.id.wvBrowser)).getLastLoadedUrl());
        assertFalse(scanning());
        // with no chrome client to open windows, links that open one load in the page
        assertFalse(((WebView) web.get().findViewById(R.id.wvBrowser)).getSettings().supportMultipleWindows());

        // Once the page is stopped the pause is lifted and the scan runs again.
        web.pause().stop();
        assertTrue(scanning());
    }

    @Test
    public void scanningStaysPausedWhenThePageIsShownAgain() {
        ActivityController<WebActivity> web = openTerms();
        web.pause().stop();
        // Shown again after a stop, the page pauses scanning anew, so no scan runs while it is
        // visible.
        web.restart().start().resume();
        assertFalse(scanning());
    }

    @Test
    public void pdfLinksOpenOutsideUnlessAViewer() {
        WebView page = openTerms().get().findViewById(R.id.wvBrowser);

        // A link ending in .pdf is taken over: the client returns true and starts an ACTION_VIEW
        // intent typed application/pdf.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://www.vendor-portal.example/manual.pdf"));
        Intent pdf = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());

        // Under the /view/ path, the same file name is left for the WebView to load itself.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://www.vendor-portal.example/view/manual.pdf"));
    }
}
