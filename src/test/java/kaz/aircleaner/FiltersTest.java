/*
 * Robolectric tests for filter life, filter alerts and the filter shops. Each test creates a
 * BLEService and registers its binder so that the screens' bindService calls reach it. It then
 * connects a Purifier whose status frames carry filter wear in byte 5: the high nibble is
 * pre-filter wear and the low nibble main-filter wear, each step 10 %. Tests feed new frames with
 * send, then check the alert overlays started since the last look with alerts.
 */
package kaz.aircleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.ui.PreferenceUtils;
import standin.Purifier;

/**
 * Filter life, filter alerts, buy filters. The purifier stand-in talks to the app's
 * BLEService, which the screens bind as in the app.
 */
@RunWith(RobolectricTestRunner.class)
public class FiltersTest {

    private Application app;
    private ServiceController<BLEService> service;
    private Purifier purifier;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resetDeviceState();
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        service = Robolectric.buildService(BLEService.class).create();
        // Under Robolectric a bindService only reaches a service that is registered for it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class),
                service.get().onBind(null));
    }

    @After
    public void tearDown() {
        // setUp creates a new service for every test, so each one is destroyed here.
        service.destroy();
        resetDeviceState();
    }

    /** A process singleton: the model and the remind-later snooze would outlive the test. */
    private static void resetDeviceState() {
        DeviceState.getInstance().setActive(false);
        DeviceState.getInstance().setModel(null);
    }

    /** A purifier of this model connects and sends a status whose byte 5 holds the filter wear. */
    private void connect(String model, int filterByte) {
        // Each call advertises a new Purifier under the same address and replaces the field, so
        // send always goes to the latest one.
        purifier = Purifier.advertise(app, model, "00:11:22:33:44:55");
        // Each idle runs the work posted so far, so the connect follows the advertisement and the
        // first status follows the connect.
        ShadowLooper.idleMainLooper();
        service.get().connectToDevice(purifier.device());
        ShadowLooper.idleMainLooper();
        send(filterByte);
    }

    private void send(int filterByte) {
        // Starts from the Purifier's own status frame, so only byte 5 differs.
        byte[] frame = purifier.status();
        frame[5] = (byte) filterByte;
        purifier.notifyStatus(frame);
        // The app handles the notification on the main looper; idling makes its alerts visible
        // before the caller checks them.
        ShadowLooper.idleMainLooper();
    }

    /** The filter alert types started since the last call, sorted. */
    private List<String> alerts() {
        List<String> types = new ArrayList<>();
        Intent intent;
        // Drains every started activity, so a later call sees only what came after; any start
        // other than an overlay fails the test.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            assertEquals(FilterLIfeOverlayAlert.class.getName(), intent.getComponent().getClassName());
            types.add(intent.getStringExtra("FilterTypeAlert"));
        }
        // Sorted so that the comparison does not depend on the order in which one status starts
        // its alerts.
        Collections.sort(types);
        return types;
    }

    private FiltersActivity openFilters() {
        FiltersActivity filters = Robolectric.buildActivity(FiltersActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the graphs animate
        return filters;
    }

    private static Intent started(Class<?> activity) {
        // Takes the next started activity; if there is none, the null intent fails the test at
        // getComponent.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void filterLifeShowsBothFiltersFromTheStatus() {
        connect("HPA250B", 0x12); // pre-filter worn 1 step, HEPA 2 steps

        FiltersActivity filters = openFilters();

        // Each wear step costs 10 %: HEPA worn 2 steps gives 0.8, pre-filter worn 1 step gives
        // 0.9.
        assertEquals(0.8f, ((NptAnimatibleGraph) filters.findViewById(R.id.filterGraph)).getFraction(), 0.001f);
        assertEquals(0.9f, ((NptAnimatibleGraph) filters.findViewById(R.id.preFilterGraph)).getFraction(), 0.001f);
        assertEquals(app.getString(R.string.filter_label_HEPA),
                ((TextView) filters.findViewById(R.id.lblHEPALabel)).getText().toString());
        // At 80 % and 90 % no recommendation shows and no alert is raised.
        assertEquals(View.INVISIBLE, filters.findViewById(R.id.lblHEPARecommendation).getVisibility());
        assertEquals(Collections.emptyList(), alerts());

        // At 0 % the AG6's main filter is to be cleaned, the other models' to be replaced
        TextView recommendation = filters.findViewById(R.id.lblHEPARecommendation);
        // 0xAA is 10 steps in both nibbles, so both filters are at 0 %; the open screen updates
        // from the new status.
        connect("AG6", 0xAA);
        assertEquals(View.VISIBLE, recommendation.getVisibility());
        assertEquals("CLEAN", recommendation.getText().toString());
        connect("HPA8350B", 0xAA);
        assertEquals("REPLACE", recommendation.getText().toString());
    }

    @Test
    public void lowAg6PreFilterAlertOpensCleaningAndStaysDismissed() {
        connect("AG6", 0x09); // 10 % left; an AG6 reports one wear value for both filters
        openFilters();

        Intent alert = started(FilterLIfeOverlayAlert.class);
        assertEquals("FilterAlertRedAg6Pre", alert.getStringExtra("FilterTypeAlert"));
        assertEquals(Collections.emptyList(), alerts()); // an AG6 has no main-filter alert
        FilterLIfeOverlayAlert overlay = Robolectric.buildActivity(FilterLIfeOverlayAlert.class, alert).setup().get();
        // Clean closes the overlay and opens the cleaning steps.
        overlay.findViewById(R.id.clean_filter_btn).performClick();
        assertTrue(overlay.isFinishing());

        CleanInstructionActivity clean = Robolectric.buildActivity(CleanInstructionActivity.class,
                started(CleanInstructionActivity.class)).setup().get();
        clean.findViewById(R.id.img_close_clean_instructions).performClick();
        assertTrue(clean.isFinishing());

        // A dismissal through the cleaning steps is remembered while the wear stays the same.
        send(0x09); // the next status no longer raises it
        assertEquals(Collections.emptyList(), alerts());
    }

    @Test
    public void alertThresholdsForPreAndMainFilter() {
        // 0x00 means no wear, so both filters are at 100 %.
        connect("HPA250B", 0x00);
        openFilters();
        assertEquals(Collections.emptyList(), alerts());

        // These cases set the thresholds: 20 % raises a yellow alert, 10 % a red one and 30 %
        // none, and each filter is judged on its own.
        send(0x80); // pre-filter 20 %, HEPA 100 %
        assertEquals(Arrays.asList("FilterAlertYellow250Pre"), alerts());
        send(0x99); // both 10 %
        assertEquals(Arrays.asList("FilterAlertRed250Main", "FilterAlertRed250Pre"), alerts());
        send(0x78); // pre-filter 30 %, HEPA 20 %
        assertEquals(Arrays.asList("FilterAlertYellow250Main"), alerts());
        send(0x87); // pre-filter 20 %, HEPA 30 %
        assertEquals(Arrays.asList("FilterAlertYellow250Pre"), alerts());
    }

    @Test
    public void buyNowDismissesThatAlertUntilTheFilterIsRenewed() {
        connect("HPA250B", 0x80);
        openFilters();
        FilterLIfeOverlayAlert overlay = Robolectric.buildActivity(FilterLIfeOverlayAlert.class,
                started(FilterLIfeOverlayAlert.class)).setup().get();
        overlay.findViewById(R.id.buy_now_btn).performClick();
        started(FiltersActivity.class);
        assertTrue(overlay.isFinishing());

        // The same 20 % pre-filter stays quiet after buy now.
        send(0x80);
        assertEquals(Collections.emptyList(), alerts());
        // Pre-filter wear going back to 0 counts as a renewal, so the next drop to 20 % raises the
        // alert again.
        send(0x00); // new pre-filter
        send(0x80);
        assertEquals(Arrays.asList("FilterAlertYellow250Pre"), alerts());
    }

    @Test
    public void remindLaterSnoozesEveryAlert() {
        connect("HPA250B", 0x99);
        openFilters();
        // The red status starts two overlays; started takes the first and alerts drains the other.
        Intent first = started(FilterLIfeOverlayAlert.class);
        alerts();
        FilterLIfeOverlayAlert overlay = Robolectric.buildActivity(FilterLIfeOverlayAlert.class, first).setup().get();
        overlay.findViewById(R.id.remind_later_btn).performClick();
        assertTrue(overlay.isFinishing());

        // After remind later even the red levels raise nothing; resetDeviceState clears the snooze
        // after the test.
        send(0x99);
        assertEquals(Collections.emptyList(), alerts());
    }

    @Test
    public void buyFiltersTabOpensRetailersAndARowOpensTheShop() {
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        more.findViewById(R.id.pnlBuyFilters).performClick();
        FiltersActivity filters = Robolectric.buildActivity(FiltersActivity.class, started(FiltersActivity.class)).setup().get();

        filters.findViewById(R.id.btnAmazon).performClick();
        Intent shop = started(PurchaseActivity.class);
        // -1 as the default tells a missing extra apart from ordinal 0.
        assertEquals(PurchaseActivity.Retailer.Amazon.ordinal(), shop.getIntExtra("kaz.aircleaner.RETAILERMESSAGE", -1));
        assertEquals(PurchaseActivity.Country.US.ordinal(), shop.getIntExtra("kaz.aircleaner.RETAILERCOUNTRY", -1));
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class, shop).setup().get();

        purchase.findViewById(R.id.replacement_rl).performClick();
        // The row opens the shop page through ACTION_VIEW with its link as data.
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.amazon.com/Honeywell-HEPA-Air-Filter-Kit-Replacement-Filters-Carbon-Pre-Cut-Pre-Filters/dp/B07Q2GY2R9",
                page.getDataString());
    }

    private FiltersActivity retailers(String device, String qualifiers) {
        // A null device leaves any device already stored in place.
        if (device != null)
            PreferenceUtils.putString(app, "LastDeviceConnectedPrefName", "LastDeviceConnectedKey", device);
        // The qualifiers apply to activities built after this call and stay set for the rest of
        // the test.
        RuntimeEnvironment.setQualifiers(qualifiers);
        return Robolectric.buildActivity(FiltersActivity.class).setup().get();
    }

    private static void assertShown(FiltersActivity filters, boolean shown, int... ids) {
        for (int id : ids)
            assertEquals(filters.getResources().getResourceEntryName(id), shown,
                    filters.findViewById(id).getVisibility() == View.VISIBLE);
    }

    @Test
    public void retailersFollowDeviceAndCountry() {
        FiltersActivity ag6 = retailers("DeviceAg6", "en-rUS");
        assertShown(ag6, true, R.id.us_retailers_ll, R.id.btnTarget);
        assertShown(ag6, false, R.id.canada_retailers_ll, R.id.us_retailers_tv);

        FiltersActivity hba350 = retailers("DeviceHBA350", "en-rUS");
        assertShown(hba350, true, R.id.btnHoneywell, R.id.btnAmazon);
        assertShown(hba350, false, R.id.btnBestBuy, R.id.btnMenards, R.id.btnTarget, R.id.canada_retailers_ll);

        // A French region with this device shows both retailer lists, with the separator between
        // them.
        FiltersActivity hba250 = retailers("DeviceHBA250New", "fr-rFR");
        assertShown(hba250, true, R.id.us_retailers_ll, R.id.canada_retailers_ll, R.id.retailers_separater_view);
        assertShown(hba250, false, R.id.btnTarget, R.id.btnCanadaTire);

        // Removed so that the case with no device does not inherit the earlier one.
        PreferenceUtils.remove(app, "LastDeviceConnectedPrefName", "LastDeviceConnectedKey");
        FiltersActivity canada = retailers(null, "en-rCA");
        assertShown(canada, true, R.id.canada_retailers_ll, R.id.btnLondonDrugs);
        assertShown(canada, false, R.id.us_retailers_ll, R.id.btnCanadaTire);
        canada.findViewById(R.id.btnLondonDrugs).performClick();
        Intent shop = started(PurchaseActivity.class);
        assertEquals(PurchaseActivity.Retailer.LondonDrugs_canada.ordinal(), shop.getIntExtra("kaz.aircleaner.RETAILERMESSAGE", -1));
        assertEquals(PurchaseActivity.Country.CA.ordinal(), shop.getIntExtra("kaz.aircleaner.RETAILERCOUNTRY", -1));
    }

    private PurchaseActivity shop(String device, PurchaseActivity.Retailer retailer, PurchaseActivity.Country country) {
        PreferenceUtils.putString(app, "LastDeviceConnectedPrefName", "LastDeviceConnectedKey", device);
        Intent intent = new Intent(app, PurchaseActivity.class)
                .putExtra("kaz.aircleaner.RETAILERMESSAGE", retailer.ordinal())
                .putExtra("kaz.aircleaner.RETAILERCOUNTRY", country.ordinal());
        return Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
    }

    private String link(PurchaseActivity purchase, int row) {
        // Visibility is checked first because performClick runs the listener on a hidden view too.
        assertEquals(View.VISIBLE, purchase.findViewById(row).getVisibility());
        purchase.findViewById(row).performClick();
        // If the row started nothing, the null intent fails the test here.
        return shadowOf(app).getNextStartedActivity().getDataString();
    }

    @Test
    public void shopRowsAndLinksFollowTheDevice() {
        PurchaseActivity hba350 = shop("DeviceHBA350", PurchaseActivity.Retailer.AmazonCanada, PurchaseActivity.Country.CA);
        assertEquals(View.VISIBLE, hba350.findViewById(R.id.valuePack).getVisibility());
        assertEquals(View.GONE, hba350.findViewById(R.id.premium_replacement_rl).getVisibility());
        assertEquals("2 pack", ((TextView) hba350.findViewById(R.id.r_replacement_pack_number_tv)).getText().toString());
        assertEquals("https://www.amazon.ca/Honeywell-HRF-R2C-HEPA-Filter-Purifier/dp/B00JE36ER2",
                link(hba350, R.id.replacement_rl));
        assertEquals("https://www.amazon.ca/Honeywell-Filter-True-HEPA-Replacement/dp/B00BWYO0LI",
                link(hba350, R.id.hepa_replacement_filter_rl));

        // The same device in another country: the pack count becomes 3 and the link changes.
        PurchaseActivity hba350us = shop("DeviceHBA350", PurchaseActivity.Retailer.Amazon, PurchaseActivity.Country.US);
        assertEquals("3 pack", ((TextView) hba350us.findViewById(R.id.r_replacement_pack_number_tv)).getText().toString());
        assertEquals("https://www.amazon.com/Honeywell-HRF-AP1-Universal-Replacement-Pre-Filter/dp/B003UH9I2G",
                link(hba350us, R.id.replacement_rl));

        // For this device only the premium row shows, labelled as a pre-filter.
        PurchaseActivity ag6 = shop("DeviceAg6", PurchaseActivity.Retailer.Target, PurchaseActivity.Country.US);
        assertEquals(View.GONE, ag6.findViewById(R.id.replacement_rl).getVisibility());
        assertEquals(View.GONE, ag6.findViewById(R.id.hepa_replacement_filter_rl).getVisibility());
        assertEquals("Replacement Pre-filter", ((TextView) ag6.findViewById(R.id.premium_repl_tv)).getText().toString());
        assertEquals("https://www.target.com/p/honeywell-2pk-household-odor-38-gas-reducing-pre-filter-k/-/A-47002991#lnk=sametab",
                link(ag6, R.id.premium_replacement_rl));

        PurchaseActivity hba250 = shop("DeviceHBA250New", PurchaseActivity.Retailer.Best_Buy, PurchaseActivity.Country.US);
        assertEquals(View.GONE, hba250.findViewById(R.id.replacement_rl).getVisibility());
        assertEquals(View.GONE, hba250.findViewById(R.id.premium_replacement_rl).getVisibility());
        assertEquals(View.GONE, hba250.findViewById(R.id.valuePack).getVisibility());

        // A retailer with no replacement link for the device opens nothing
        PurchaseActivity hba250ca = shop("DeviceHBA250New", PurchaseActivity.Retailer.Bestbuy_canada, PurchaseActivity.Country.CA);
        assertEquals(View.VISIBLE, hba250ca.findViewById(R.id.replacement_rl).getVisibility());
        hba250ca.findViewById(R.id.replacement_rl).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
