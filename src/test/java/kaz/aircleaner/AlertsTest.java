/*
 * Robolectric tests for the pollen alerts screen, the allergy settings screen and AlertsService. A
 * WeatherServer, started once for the class, answers the app's weather requests through the
 * weather.baseUrl property. Each test opens a screen and drives its views. Because the requests
 * finish on other threads, the test then polls the main looper with waitFor until the expected
 * place shows. GPS is off by default; tests that need a location grant permissions, enable the
 * provider and set a last known fix.
 */
package kaz.aircleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.ui.AlertsServiceManager;
import app.ui.PreferenceUtils;
import app.ui.PrefsHelper;
import standin.Purifier;
import standin.StartApp;
import standin.WeatherServer;

/**
 * Pollen alerts from the weather-service stand-in, the alert settings and the
 * service's lifetime. Places and levels are those of stubs/standin/weather-places.csv; AlertsService
 * keeps the last answer in static fields, which outlive a test, so each test awaits its own place.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    private Application context;
    private AlertsActivity activity;

    @BeforeClass
    public static void startWeatherService() throws Exception {
        // Set before any test runs, so every request the app builds goes to this server.
        System.setProperty("weather.baseUrl", WeatherServer.start());
    }

    @AfterClass
    public static void stopWeatherService() {
        WeatherServer.stop();
        System.clearProperty("weather.baseUrl");
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Android creates the app's Firebase init provider at process start; Robolectric on first use
        context.getContentResolver().acquireContentProviderClient("kaz.aircleaner.firebaseinitprovider").close();
        // GPS off unless a test turns it on: the screen then starts without a location lookup
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Opens the alerts screen; Robolectric starts no service on bind, so it gets a created one. */
    private void openAlerts() {
        // The service must exist before the activity binds it, or the bind would reach nothing.
        StartApp.createBoundService(context, AlertsService.class);
        activity = Robolectric.buildActivity(AlertsActivity.class).setup().get();
        // Runs the work that the screen posted to the main thread during setup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the requests to the stand-in finish and their answers reach the screen, within 10 s. */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 s. Each round runs pending main-thread work, then
        // sleeps so that background requests can finish.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more simulated second lets delayed posts and animations settle before the final
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue("no answer in time", done.getAsBoolean());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private float bar(int id) {
        return ((NptAnimatibleGraph) activity.findViewById(id)).getFraction();
    }

    private void enterZip(String zip) {
        ((EditText) activity.findViewById(R.id.txtZipCode)).setText(zip);
        // Clicking Go submits the entered zip as a user would.
        activity.findViewById(R.id.btnGo).performClick();
    }

    private boolean showsPlace(String place) {
        // The label ends in a newline, so the place must match exactly, with nothing after it.
        return text(R.id.lblLocationInfo).equals("POLLEN CONDITIONS: " + place + "\n");
    }

    @Test
    public void zipCodeShowsPlaceLevelsAndBars() throws Exception {
        openAlerts();

        enterZip("62701");

        waitFor(() -> showsPlace("Springfield, IL"));
        // Springfield's air quality, grass, mold, ragweed, tree levels: 2, 3, 1, 4, 5
        assertEquals("Moderate", text(R.id.lblOverallLevel));
        assertEquals("Extreme", text(R.id.lblTreeLevel));
        assertEquals("Very High", text(R.id.lblRagweedLevel));
        assertEquals("High", text(R.id.lblGrassLevel));
        // Each bar is the level over 5: overall 2 gives 0.4, tree 5 gives 1.0, ragweed 4 gives 0.8
        // and grass 3 gives 0.6.
        assertEquals(0.4f, bar(R.id.OverallGraph), 0.001f);
        assertEquals(1.0f, bar(R.id.TreeGraph), 0.001f);
        assertEquals(0.8f, bar(R.id.RagweedGraph), 0.001f);
        assertEquals(0.6f, bar(R.id.GrassGraph), 0.001f);
    }

    @Test
    public void unknownZipCodeShowsLocationError() throws Exception {
        openAlerts();

        // A zip the WeatherServer has no place for; the screen answers with an error dialog
        // instead of a place.
        enterZip("00000");

        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Location Error".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
    }

    @Test
    public void useLocationShowsNearestPlace() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A saved zip makes the screen load that place first. Waiting for it keeps its answer from
        // being taken for the location result.
        PrefsHelper.saveZipcode(context, "02108");
        openAlerts();
        waitFor(() -> showsPlace("Boston, MA"));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.5);
        here.setLongitude(-122.2);
        // The fix is set after the first load, so only the button's lookup can use it.
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        activity.findViewById(R.id.btnUseLocation).performClick();

        waitFor(() -> showsPlace("Seattle, WA"));
    }

    @Test
    public void pullRefreshesFromTheField() throws Exception {
        openAlerts();
        ((EditText) activity.findViewById(R.id.txtZipCode)).setText("M5V 2T6");

        // A pull ends in the spinner's animation calling the screen's listener; Robolectric draws no
        // frames, so call that listener as the pull would
        SwipeRefreshLayout swipe = activity.findViewById(R.id.pnlSwipeContainer);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();

        // The answer for the typed postal code shows that the refresh read the field, although Go
        // was never pressed.
        waitFor(() -> showsPlace("Toronto, ON"));
    }

    @Test
    public void updateSendsTheConnectedPurifierAFrameWithTheAirQuality() throws Exception {
        Purifier purifier = Purifier.advertise(context, "HPA250B", "00:11:22:33:44:55");
        // Created and bound as in the app, so that connectToDevice reaches the Purifier.
        ServiceController<BLEService> ble = StartApp.createBoundService(context, BLEService.class);
        try {
            ble.get().connectToDevice(purifier.device());
            // Lets the connection finish on the main looper before the screen opens.
            shadowOf(Looper.getMainLooper()).idle();
            openAlerts();

            enterZip("80202");

            waitFor(() -> showsPlace("Denver, CO"));
            // Denver's air quality 3 goes out as 1 in bits 6-7 of byte 17 (models other than AG6)
            assertEquals(1, (purifier.lastCommand()[17] >> 6) & 3);
        } finally {
            // Destroyed even when the test fails, so the connection does not carry into later
            // tests.
            ble.destroy();
        }
    }

    @Test
    public void allergySwitchesAreStoredAndShowOrHideAllergenRows() {
        Intent intent = new Intent(context, AllergySettingsActivity.class).putExtra("AlllergenKey", 4323);
        AllergySettingsActivity settings = Robolectric.buildActivity(AllergySettingsActivity.class, intent).setup().get();
        View rows = settings.findViewById(R.id.allergs_parent_ll);
        // With fresh preferences the allergen rows start hidden.
        assertEquals(View.GONE, rows.getVisibility());

        settings.findViewById(R.id.daily_alerts_switch).performClick();
        settings.findViewById(R.id.high_allergens_alerts_switch).performClick();

        assertEquals(View.VISIBLE, rows.getVisibility());
        assertTrue(PreferenceUtils.getBoolean(context, "AppAllergenPrefName", "daily_alerts"));
        assertTrue(PreferenceUtils.getBoolean(context, "AppAllergenPrefName", "high_alerts"));
        settings.findViewById(R.id.high_allergens_alerts_switch).performClick();
        assertEquals(View.GONE, rows.getVisibility());
        assertFalse(PreferenceUtils.getBoolean(context, "AppAllergenPrefName", "high_alerts"));
    }

    @Test
    public void alertsServiceRunsWhileAnActivityIsInForeground() {
        // The counters are static and Robolectric keeps them between tests; a new process starts at 0
        ReflectionHelpers.setStaticField(AlertsServiceManager.class, "startedCount", 0);
        ReflectionHelpers.setStaticField(AlertsServiceManager.class, "stoppedCount", 0);
        // Without location permission the service is not started at all (see
        // alertsServiceIsNotStartedWithoutLocationPermission).
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent intent = new Intent(context, AllergySettingsActivity.class).putExtra("AlllergenKey", 4323);
        ActivityController<AllergySettingsActivity> first = Robolectric.buildActivity(AllergySettingsActivity.class, intent).setup();
        assertEquals(AlertsService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
        // Two settings screens are now in the foreground at the same time.
        ActivityController<AllergySettingsActivity> second = Robolectric.buildActivity(AllergySettingsActivity.class, intent).setup();

        // Stopping one of two screens leaves the service running; only stopping the last one stops
        // it.
        first.pause().stop();
        assertNull(shadowOf(context).getNextStoppedService());
        second.pause().stop();
        assertEquals(AlertsService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
    }

    // Rules the jobs rest on

    @Test
    public void firstStartSavesTheZipOfThePhonesPlace() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(25.8);
        here.setLongitude(-80.2);
        // GPS is on with a last known fix and no zip is saved, so the first start looks up the
        // place and stores its zip.
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        openAlerts();

        waitFor(() -> showsPlace("Miami, FL"));
        assertEquals("33101", PrefsHelper.loadZipcode(context));
    }

    @Test
    public void highAlertsWithNoAllergenChosenTurnOnTheFourAllergens() {
        Intent intent = new Intent(context, AllergySettingsActivity.class).putExtra("AlllergenKey", 4323);
        AllergySettingsActivity settings = Robolectric.buildActivity(AllergySettingsActivity.class, intent).setup().get();

        // Turning high alerts on while no allergen is stored switches all four allergen keys on,
        // and the grass toggle reflects it.
        settings.findViewById(R.id.high_allergens_alerts_switch).performClick();

        for (String key : new String[] {"alerts_overall", "alerts_tree", "alerts_ragweed", "alerts_grass"})
            assertTrue(key, PreferenceUtils.getBoolean(context, "AppAllergenPrefName", key));
        assertTrue(((ToggleButton) settings.findViewById(R.id.grass_allergen_switch)).isChecked());
    }

    @Test
    public void alertsServiceIsNotStartedWithoutLocationPermission() {
        Intent intent = new Intent(context, AllergySettingsActivity.class).putExtra("AlllergenKey", 4323);

        // No permission is granted here, unlike the foreground test, so no service may be started.
        Robolectric.buildActivity(AllergySettingsActivity.class, intent).setup();

        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test
    public void stepsTakenBeforeTheServiceConnectsDoNotCrash() {
        // The bind is asked for, but the service's connection has not come back yet
        shadowOf(context).declareComponentUnbindable(new ComponentName(context, AlertsService.class));
        // GPS is on so that setup also takes the location path while no service is connected.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        activity = Robolectric.buildActivity(AlertsActivity.class).setup().get();

        // Each call below would use the service if it were connected; none of them may throw.
        enterZip("62701");
        SwipeRefreshLayout swipe = activity.findViewById(R.id.pnlSwipeContainer);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        activity.findViewById(R.id.btnUseLocation).performClick();
        // A result with request code 2323, RESULT_OK and no data, as from a returning activity.
        activity.onActivityResult(2323, AlertsActivity.RESULT_OK, null);

        // The zip entered above is stored even though no service ever connected.
        assertEquals("62701", PrefsHelper.loadZipcode(context));
    }

    @Test
    public void screenTakesNoOtherAppsBroadcasts() {
        openAlerts();
        ShadowApplication.Wrapper registered = null;
        // If several receivers take this action, the last one found is the one checked.
        for (ShadowApplication.Wrapper wrapper : shadowOf(context).getRegisteredReceivers())
            if (wrapper.intentFilter.hasAction("kaz.aircleaner.BAD_LOCATION_BROADCAST"))
                registered = wrapper;

        assertNotNull(registered);
        // Masking keeps only the two export bits, so other flags do not affect the comparison.
        assertEquals(Context.RECEIVER_NOT_EXPORTED, registered.flags & (Context.RECEIVER_EXPORTED | Context.RECEIVER_NOT_EXPORTED));
    }

    @Test
    public void destroyedServiceTakesNoMoreLocationUpdates() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ServiceController<AlertsService> service = Robolectric.buildService(AlertsService.class).create();
        // Creating the service with permission registers a location listener.
        assertFalse(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());

        service.destroy();

        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }
}
