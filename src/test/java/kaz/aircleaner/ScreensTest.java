package kaz.aircleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.ui.PrefsHelper;
import standin.Purifier;
import standin.StartApp;

/**
 * Start, terms, bottom menu, More, pairing and help.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Shared by the helpers and tests: tabLit reads colors through it, and the tests read its
     * preferences and grant permissions on its shadow.
     */
    Application app;
    /**
     * Kept so tearDown can destroy the service that setUp created for this test.
     */
    ServiceController<BLEService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Static state an earlier test may have left (WebActivity pauses scanning until it stops).
        DeviceState.getInstance().setModel(null);
        BLEService.setScanEnabled(true);
        // The host creates the service for the screens that bind it.
        service = StartApp.createBoundService(app, BLEService.class);
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    /**
     * Idling first runs work the screens post to the main looper, so starts made from a handler
     * are seen. Each call removes the intent it returns, and returns null once none is left.
     */
    static Intent next(Activity activity) {
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Builds whichever screen the intent names, passes the intent on, and runs it through setup
     * (create, start, resume, visible). A null intent or an unknown class name throws, which fails
     * the test.
     */
    static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Only a plain ColorDrawable background can be read this way; any other background throws
     * ClassCastException. A tab counts as lit only when its color equals new_blue_background
     * exactly.
     */
    boolean tabLit(Activity activity, int tab) {
        return ((ColorDrawable) activity.findViewById(tab).getBackground()).getColor()
                == app.getColor(R.color.new_blue_background);
    }

    @Test
    public void launcherOpensTermsUntilAcceptedThenHome() throws Exception {
        // With no terms flag stored yet, the launcher starts the terms screen and finishes itself.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity terms = open(next(main));
        assertTrue(terms instanceof TermsActivity);
        assertTrue(main.isFinishing());

        // Accepting stores the flag. The second launch below relies on it staying set within this
        // same test.
        terms.findViewById(R.id.btnAcceptTerms).performClick();
        Activity home = open(next(terms));
        assertTrue(home instanceof HomeActivity);
        // Home asks for the permission scanning and the alerts service check.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions));

        // This launch sees the stored flag and goes straight to Home, skipping the terms.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(HomeActivity.class.getName(), next(main).getComponent().getClassName());
    }

    @Test
    public void acceptingTheTermsStoresTheFlagAndOpensHome() {
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        // This is the same page that More's terms row later opens in WebActivity.
        assertEquals("https://www.vendor-portal.example/terms-of-use",
                shadowOf((WebView) terms.findViewById(R.id.wvTerms)).getLastLoadedUrl());

        terms.findViewById(R.id.btnAcceptTerms).performClick();

        // The flag lives in the preferences file named after the package, under the key
        // PrefsHelper gives. The false default makes the check fail when nothing was written.
        assertTrue(app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE)
                .getBoolean(PrefsHelper.termsAndConditionsKey(app), false));
        assertEquals(HomeActivity.class.getName(), next(terms).getComponent().getClassName());
        assertTrue(terms.isFinishing());
    }

    @Test
    public void menuLightsTheCurrentTabAndOpensEachScreen() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(tabLit(home, R.id.pnlHome));
        assertFalse(tabLit(home, R.id.pnlMore));

        // tabs and screens are paired by index. Clicking Home's own tab still starts a new
        // HomeActivity.
        int[] tabs = {R.id.pnlHome, R.id.pnlBuyFilters, R.id.pnlAllergenAlerts, R.id.pnlSchedule, R.id.pnlMore};
        Class<?>[] screens = {HomeActivity.class, FiltersActivity.class, AlertsActivity.class,
                ScheduleActivity.class, MoreActivity.class};
        for (int i = 0; i < tabs.length; i++) {
            // next consumes each started intent, so every check sees only the screen this click
            // started.
            home.findViewById(tabs[i]).performClick();
            assertEquals(screens[i].getName(), next(home).getComponent().getClassName());
        }
        // Leaving through the menu finishes the screen the user was on.
        assertTrue(home.isFinishing());
    }

    @Test
    public void moreOpensItsScreensUnderTheMoreTab() throws Exception {
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        assertTrue(tabLit(more, R.id.pnlMore));

        // rows and screens are paired by index. After the loop, screen holds the last one opened:
        // the WebActivity for the terms row.
        int[] rows = {R.id.btnAbout, R.id.btnDevices, R.id.btnAllergenSettings, R.id.btnTerms};
        Class<?>[] screens = {AboutActivity.class, DevicesActivity.class, AllergySettingsActivity.class,
                WebActivity.class};
        Activity screen = null;
        for (int i = 0; i < rows.length; i++) {
            more.findViewById(rows[i]).performClick();
            screen = open(next(more));
            assertEquals(screens[i], screen.getClass());
            // Every screen reached from More lights the More tab rather than a tab of its own.
            assertTrue(screens[i].getSimpleName(), tabLit(screen, R.id.pnlMore));
        }
        // The last one is the page TermsActivity shows.
        assertEquals("https://www.vendor-portal.example/terms-of-use",
                shadowOf((WebView) screen.findViewById(R.id.wvBrowser)).getLastLoadedUrl());

        // Unlike the menu tabs, opening help leaves More running.
        more.findViewById(R.id.btnHelp).performClick();
        assertTrue(open(next(more)) instanceof HPA250HomeHelpActivity);
        assertFalse(more.isFinishing());
    }

    /**
     * The pairing request for purifier among those home has started, or null; clears the rest.
     */
    static Intent pairingFor(Activity home, Purifier purifier) {
        // Drains every intent home has started, and each one must be a pairing request. The last
        // one whose device extra equals the purifier's device is returned. The queue is empty
        // afterwards, so a later call sees only new requests.
        Intent found = null;
        for (Intent intent; (intent = next(home)) != null; ) {
            assertEquals(PairingActivity.class.getName(), intent.getComponent().getClassName());
            if (purifier.device().equals(intent.getParcelableExtra("kaz.aircleaner.PAIRINGDEVICEMESSAGE")))
                found = intent;
        }
        return found;
    }

    @Test
    public void anUnknownPurifierOpensPairingAndAcceptConnectsItThenRename() throws Exception {
        // Both location permissions are granted before Home is created; the launcher test shows
        // Home requesting exactly these two when they are missing.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // advertise hands the scan result to every scan callback already registered, so Home has
        // started its pairing request before pairingFor reads the queue.
        Purifier purifier = Purifier.advertise(app, "HPA250B", "00:11:22:33:44:55");
        Activity pairing = open(pairingFor(home, purifier));
        assertTrue(tabLit(pairing, R.id.pnlHome));
        assertTrue(((TextView) pairing.findViewById(R.id.lblPairingDevice)).getText().toString()
                .contains("00:11:22:33:44:55"));

        pairing.findViewById(R.id.btnAccept).performClick();
        Intent rename = next(pairing);

        // Accepting marks the address enabled, records it as the last one paired and leaves
        // BLEService's static connecting flag set.
        assertTrue(AirCleanerUtil.isMacAddressEnabled(app, purifier.device()));
        assertEquals("00:11:22:33:44:55", AirCleanerUtil.getLastDevicePaired(app));
        assertTrue(purifier.isConnected());
        assertTrue(BLEService.connecting);
        assertFalse(rename.hasExtra("kaz.aircleaner.RENAMEREQUESTOR"));
        assertTrue(open(rename) instanceof RenameActivity);
        assertTrue(pairing.isFinishing());
    }

    @Test
    public void declineIgnoresThePurifierShownLastAndOnlyItIsNotAskedAgain() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Purifier first = Purifier.advertise(app, "AG6", "00:11:22:33:44:66");
        // The first purifier's request opens the pairing screen, kept as a controller so it can
        // receive a new intent.
        ActivityController<PairingActivity> pairing =
                Robolectric.buildActivity(PairingActivity.class, pairingFor(home, first)).setup();

        // A second purifier found while the screen is open takes its place (SINGLE_TOP).
        Purifier second = Purifier.advertise(app, "HPA8350B", "00:11:22:33:44:77");
        Intent again = pairingFor(home, second);
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        // newIntent delivers the second request to the screen already open, as SINGLE_TOP would on
        // a device, and the label switches to the second address.
        pairing.newIntent(again);
        assertTrue(((TextView) pairing.get().findViewById(R.id.lblPairingDevice)).getText().toString()
                .contains("00:11:22:33:44:77"));

        pairing.get().findViewById(R.id.btnDecline).performClick();
        assertTrue(pairing.get().isFinishing());
        // Only the address shown when Decline was pressed is ignored. The first purifier, replaced
        // on screen, stays eligible, and nothing connects.
        assertTrue(AirCleanerUtil.isIgnored(app, "00:11:22:33:44:77"));
        assertFalse(AirCleanerUtil.isIgnored(app, "00:11:22:33:44:66"));
        assertFalse(second.isConnected());

        // A purifier at a new address can make Home start pairing again. pairingFor then still
        // finds no request for the ignored second device.
        Purifier.advertise(app, "AG6", "00:11:22:33:44:88");
        assertNull(pairingFor(home, second));
    }

    @Test
    public void helpOpensOnBothHomeScreensAndFromMore() throws Exception {
        // setUp cleared the model, so Home shows the info button and dialog with the hpa250 view
        // ids.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.btnInfo).performClick();
        // getLatestDialog returns the dialog most recently shown in this test.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.hpa250_info_dismiss_btn).performClick();
        assertFalse(dialog.isShowing());

        // With the model set to AG6, a newly built Home shows the AG6 info image and its own
        // dialog.
        DeviceState.getInstance().setModel(DeviceState.DeviceModel.AG6);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.ag6_info_img).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.ag6_info_x_close_img).performClick();
        assertFalse(dialog.isShowing());

        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        more.findViewById(R.id.btnHelp).performClick();
        Activity help = open(next(more));
        // From More, help is a full screen that its X image closes by finishing it.
        help.findViewById(R.id.hpa250_home_info_x_img).performClick();
        assertTrue(help.isFinishing());
    }
}
