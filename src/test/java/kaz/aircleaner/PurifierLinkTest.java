/*
 * Exercises BLEService end to end against a Purifier object. It covers scanning and Home's device
 * list, connecting and disconnecting by tapping a paired device, status frames being stored and
 * redrawing Home and Filters, renaming, the Devices and About screens, and the ordering and model
 * rules the service keeps. setUp clears the DeviceState model, turns on the BLE feature and the
 * shadow adapter, and binds a BLEService that tearDown destroys. The helpers build on each other:
 * pairedPurifier saves the address as enabled and advertises, connected adds connectToDevice and
 * an idle, and homeWithListOf shows the list before advertising.
 */
package kaz.aircleaner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.ui.PreferenceUtils;
import app.ui.PrefsHelper;
import standin.Purifier;
import standin.StartApp;

/**
 * The link to the purifier through BLEService, with the purifier played by the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PurifierLinkTest {

    /**
     * The address pairedPurifier saves as enabled; the model and switching tests use addresses of
     * their own.
     */
    static final String ADDRESS = "00:11:22:33:44:55";

    Application app;
    ServiceController<BLEService> service;
    Purifier purifier;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DeviceState.getInstance().setModel(null);
        // The BLE feature and the shadow adapter are both enabled before the service is created,
        // so whatever the service checks at start sees Bluetooth LE available.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        // Bound before any activity is opened, so every screen these tests open finds the service
        // already running.
        service = StartApp.createBoundService(app, BLEService.class);
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    static <T extends Activity> T open(Class<T> screen) {
        // setup runs create, start and resume; the idle that follows lets work the screen posted
        // on start finish before the test reads it.
        T activity = Robolectric.buildActivity(screen).setup().get();
        idle();
        return activity;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A purifier the user has paired, so a tap connects it. */
    Purifier pairedPurifier(String name) {
        // The saved map ties each address to the flag string "1". It is written before the
        // purifier advertises, so the device is already known when the scan reports it.
        HashMap<String, String> enabled = new HashMap<String, String>();
        enabled.put(ADDRESS, "1");
        AirCleanerUtil.saveMacAddressList(app, enabled);
        // Kept in the field so helpers and assertions all work on the same purifier.
        purifier = Purifier.advertise(app, name, ADDRESS);
        return purifier;
    }

    Purifier connected(String name) {
        pairedPurifier(name);
        // Only the connect call differs from pairedPurifier; the idle lets the link come up and
        // the first status be read.
        service.get().connectToDevice(purifier.device());
        idle();
        return purifier;
    }

    /** Opens Home's device list, then the purifier starts advertising. */
    HomeActivity homeWithListOf(String name) {
        HomeActivity home = open(HomeActivity.class);
        // The list is shown before the purifier advertises, so the scan result must reach a list
        // that is already visible.
        home.findViewById(R.id.btnShowBLEList).performClick();
        pairedPurifier(name);
        idle();
        return home;
    }

    List<Intent> broadcasts(String action) {
        final List<Intent> received = new ArrayList<Intent>();
        // Returns a live list the receiver appends to; intents sent after this call appear once
        // the looper has run.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        return received;
    }

    /**
     * Builds a 20-byte frame with 0xA5 at index 0, the two given values at indexes 1 and 5, and
     * zeros elsewhere. For example, frame(0x51, 3) is A5 51 00 00 00 03 followed by fourteen
     * zeros.
     */
    static byte[] frame(int byte1, int byte5) {
        byte[] frame = new byte[20];
        frame[0] = (byte) 0xA5;
        frame[1] = (byte) byte1;
        frame[5] = (byte) byte5;
        return frame;
    }

    static int imageOf(View parent, int id) {
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void openingTheListOnHomeListsAFoundPurifierByNameAndModel() {
        HomeActivity home = homeWithListOf("HPA8350B");

        ListView list = home.findViewById(R.id.lvAvailableBLEDevices);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        // Inflates row 0 through the adapter, as the ListView would, then reads both labels from
        // it.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Acme HEPA 8350", text(row, R.id.lblListItemTitle));
        assertEquals("Acme HEPA 8350", text(row, R.id.lblListItemDetail));
    }

    @Test
    public void tappingAKnownPurifierConnectsAndTappingItAgainDisconnects() {
        HomeActivity home = homeWithListOf("AG6");
        ListView list = home.findViewById(R.id.lvAvailableBLEDevices);

        // A null view at position 0 still fires the list's item-click listener for the first
        // device.
        list.performItemClick(null, 0, 0);
        idle();
        // connecting stays true once the link is up, and turns false again after the second tap
        // disconnects.
        assertTrue(BLEService.connecting);
        assertEquals("AirGenius 6", text(home.getWindow().getDecorView(), R.id.lblStatus));
        // The stand-in's status has power on: Home shows the AG6 controls lit.
        assertEquals(R.drawable.ag6_power_on, imageOf(home.getWindow().getDecorView(), R.id.ag6_power_img));

        // A second tap on the same connected row disconnects instead of reconnecting.
        list.performItemClick(null, 0, 0);
        idle();
        assertFalse(BLEService.connecting);
        assertNull(BLEService.getConnectedDevice());
        assertEquals("Not Connected", text(home.getWindow().getDecorView(), R.id.lblStatus));
    }

    @Test
    public void eachStatusFrameIsStoredAndRedrawsHomeAndFilters() {
        HomeActivity home = homeWithListOf("AG6");
        ((ListView) home.findViewById(R.id.lvAvailableBLEDevices)).performItemClick(null, 0, 0);
        idle();
        // Filters is opened after connecting, so the status read on connect already leaves the
        // HEPA recommendation hidden.
        FiltersActivity filters = open(FiltersActivity.class);
        assertEquals(View.INVISIBLE, filters.findViewById(R.id.lblHEPARecommendation).getVisibility());

        // Power sends a frame; the purifier answers with power off.
        home.findViewById(R.id.ag6_power_img).performClick();
        idle();
        // Only the header byte is checked here; the purifier answers the power frame with a status
        // showing power off.
        assertEquals((byte) 0xA5, purifier.lastCommand()[0]);
        assertEquals(R.drawable.ag6_power_black_off, imageOf(home.getWindow().getDecorView(), R.id.ag6_power_img));

        byte[] wornFilter = frame(0, 0x0A);
        // A status frame with a nonzero byte 5, which Filters turns into the HEPA recommendation.
        purifier.notifyStatus(wornFilter);
        idle();
        String stored = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE)
                .getString(PrefsHelper.storedStateKey(app), "");
        // The frame is stored whole: the preference under storedStateKey holds its Base64 text,
        // which decodes back to the same twenty bytes.
        assertArrayEquals(wornFilter, Base64.decode(stored, Base64.DEFAULT));
        // Filters was opened before this frame arrived, so it must redraw from the broadcast while
        // it stays open.
        assertEquals(View.VISIBLE, filters.findViewById(R.id.lblHEPARecommendation).getVisibility());
    }

    @Test
    public void renameWritesTheNewNameToThePurifierAndHomeShowsIt() {
        connected("HPA250B");
        RenameActivity rename = open(RenameActivity.class);

        ((EditText) rename.findViewById(R.id.txtDeviceName)).setText("Bedroom");
        rename.findViewById(R.id.btnSubmit).performClick();
        idle();

        // The new name is written to the purifier itself, not just saved in the app.
        assertEquals("Bedroom", purifier.name());
        // Submitting starts Home. Robolectric only records started activities, so Home is built
        // separately below to read the label.
        Intent home = shadowOf(rename).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        HomeActivity homeScreen = open(HomeActivity.class);
        // Home shows the stored name upper-cased.
        assertEquals("BEDROOM", text(homeScreen.getWindow().getDecorView(), R.id.lblStatus));
        // Renaming leaves the model alone; it still follows the advertised name HPA250B.
        assertEquals(DeviceState.DeviceModel.NEW_HBA_250, DeviceState.getInstance().getModel());
    }

    @Test
    public void submittingThePrefilledNameRenamesNothing() {
        // Pairing: the name is read while the screen is open.
        pairedPurifier("AG6");
        // The connection is only started here. open idles after the screen exists, so the name
        // read completes while the screen is open.
        service.get().connectToDevice(purifier.device());
        RenameActivity pairing = open(RenameActivity.class);
        assertEquals("AirGenius 6", text(pairing.getWindow().getDecorView(), R.id.txtDeviceName));
        pairing.findViewById(R.id.btnSubmit).performClick();
        idle();
        // Submitting the unchanged prefilled text sends no rename, so the purifier keeps its
        // advertised name rather than the displayed one.
        assertEquals("AG6", purifier.name());

        // Devices: the field is filled a second after the screen opens.
        RenameActivity devices = open(RenameActivity.class);
        // Advances the clock by one second so the delayed fill of the field runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("AirGenius 6", text(devices.getWindow().getDecorView(), R.id.txtDeviceName));
        devices.findViewById(R.id.btnSubmit).performClick();
        idle();
        assertEquals("AG6", purifier.name());
    }

    @Test
    public void devicesListsTheConnectedPurifierUnderItsNameAndATapOpensRename() {
        // A saved name for another address; it must not be listed, because only the connected
        // purifier appears.
        AirCleanerUtil.putGapName(app, "00:11:22:33:44:66", "Kitchen");
        pairedPurifier("AG6");
        service.get().connectToDevice(purifier.device());
        // Runs single tasks only until a device is connected, stopping before the name read that
        // follows.
        while (BLEService.getConnectedDevice() == null)
            shadowOf(Looper.getMainLooper()).runOneTask();
        // Connected, its name not yet read: nothing is listed
        DevicesActivity early = Robolectric.buildActivity(DevicesActivity.class).create().get();
        // create alone, without start or resume, captures the list as it stands while the name is
        // still unread.
        assertEquals(0, ((ListView) early.findViewById(R.id.lstDevicesList)).getAdapter().getCount());
        // Lets the name read finish before the Devices screen is opened again.
        idle();

        DevicesActivity devices = open(DevicesActivity.class);

        ListView list = devices.findViewById(R.id.lstDevicesList);
        assertEquals(1, list.getAdapter().getCount());
        // The adapter's items are the display names as strings.
        assertEquals("AirGenius 6", list.getAdapter().getItem(0));

        list.performItemClick(null, 0, 0);
        Intent rename = shadowOf(devices).getNextStartedActivity();
        assertEquals(RenameActivity.class.getName(), rename.getComponent().getClassName());
        // The rename request carries the ordinal of the requesting screen under this extra; the
        // default of -1 would mean the extra was missing.
        assertEquals(RenameActivity.RenameRequestor.DevicesActivity.ordinal(),
                rename.getIntExtra("kaz.aircleaner.RENAMEREQUESTOR", -1));
    }

    @Test
    public void aboutShowsTheConnectionAndThePurifiersDeviceInformation() {
        connected("AG6");
        AboutActivity about = open(AboutActivity.class);

        // The version comes from the test build's package information; the other values are what
        // the Purifier object reports as device information for an AG6.
        assertEquals("1.0", text(about.getWindow().getDecorView(), R.id.lblAppVersionValue));
        assertEquals("Connected", text(about.getWindow().getDecorView(), R.id.lblConnectionValue));
        assertEquals("Stand-in Purifiers", text(about.getWindow().getDecorView(), R.id.lblManufacturerValue));
        assertEquals("AG6", text(about.getWindow().getDecorView(), R.id.lblModelNumberValue));
        assertEquals("SN001122334455", text(about.getWindow().getDecorView(), R.id.lblSerialNumberValue));
        assertEquals("SW 3.2", text(about.getWindow().getDecorView(), R.id.lblSoftwareVersionValue));
    }

    // Rules the jobs rest on

    @Test
    public void theModelAndItsMarkerFollowTheAdvertisedNameAlsoAfterARename() {
        // Parallel arrays: each advertised name maps to a model and to the marker saved as the
        // last connected device. For HPA100 the marker reads back null.
        String[] names = {"AG6", "HPA250B", "HPA8350B", "HPA100"};
        DeviceState.DeviceModel[] models = {DeviceState.DeviceModel.AG6, DeviceState.DeviceModel.NEW_HBA_250,
                DeviceState.DeviceModel.HBA_350, DeviceState.DeviceModel.OLD_HBA_250};
        String[] markers = {"DeviceAg6", "DeviceHBA250New", "DeviceHBA350", null};
        for (int i = 0; i < names.length; i++) {
            // Each purifier gets its own address, ending in its index.
            Purifier each = Purifier.advertise(app, names[i], "00:11:22:33:44:6" + i);
            service.get().connectToDevice(each.device());
            idle();
            // The rename comes after connecting: the model and marker must stay tied to the
            // advertised name, while the new name is saved as the GAP name for that address.
            service.get().setDeviceName("Room " + i);
            idle();
            assertEquals(models[i], DeviceState.getInstance().getModel());
            assertEquals(markers[i], PreferenceUtils.getString(app, "LastDeviceConnectedPrefName", "LastDeviceConnectedKey"));
            assertEquals("Room " + i, AirCleanerUtil.getGapName(app, each.device().getAddress()));
        }
    }

    @Test
    public void eachConnectedReportComesAfterItsFrameIsStoredAndTheModelIsSet() {
        final List<String> storedAtReport = new ArrayList<String>();
        final List<DeviceState.DeviceModel> modelAtReport = new ArrayList<DeviceState.DeviceModel>();
        // Reads the stored frame and the model at the moment each connection broadcast arrives.
        // This shows both are set before the broadcast is sent, not after.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                storedAtReport.add(context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                        .getString(PrefsHelper.storedStateKey(context), null));
                modelAtReport.add(DeviceState.getInstance().getModel());
            }
        }, new IntentFilter("kaz.aircleaner.CONNECTION_BROADCAST"), Context.RECEIVER_NOT_EXPORTED);

        connected("AG6");
        purifier.notifyStatus(frame(0x51, 3));
        idle();

        // Two reports: one for the status read on connect and one for the notified frame.
        assertEquals(2, storedAtReport.size());
        // The first stored frame equals frame(1, 0), the status the purifier holds before anything
        // is notified.
        assertEquals(Base64.encodeToString(frame(1, 0), Base64.DEFAULT), storedAtReport.get(0));
        assertEquals(Base64.encodeToString(frame(0x51, 3), Base64.DEFAULT), storedAtReport.get(1));
        assertEquals(DeviceState.DeviceModel.AG6, modelAtReport.get(0));
    }

    @Test
    public void switchingToAnotherPurifierDropsTheFirstWithoutClearingTheNewConnection() {
        Purifier first = connected("AG6");
        Purifier second = Purifier.advertise(app, "HPA250B", "00:11:22:33:44:99");
        List<Intent> reports = broadcasts("kaz.aircleaner.CONNECTION_BROADCAST");

        // Drops the first link and clears the static connecting flag directly before connecting
        // the second device.
        BLEService.getGatt().disconnect();
        BLEService.connecting = false;
        service.get().connectToDevice(second.device());
        // The first link's disconnect callback runs during this idle, after the second connect has
        // begun; it must not clear the second connection's state.
        idle();

        assertFalse(first.isConnected());
        assertTrue(second.isConnected());
        assertTrue(BLEService.connecting);
        assertEquals(second.device(), BLEService.getConnectedDevice());
        // The latest connection report carries true.
        assertTrue(reports.get(reports.size() - 1).getBooleanExtra("kaz.aircleaner.CONNECTION_EXTRA", false));
        // The write must reach the second purifier only; the first never received any command.
        service.get().sendConfig(frame(0, 0));
        idle();
        assertNotNull(second.lastCommand());
        assertNull(first.lastCommand());
    }

    @Test
    public void aPausedScanReportsNothingUntilItIsResumed() {
        List<Intent> found = broadcasts("kaz.aircleaner.DISCOVER_BROADCAST");

        // Pausing is set on the class, so it applies to the service that is already running.
        BLEService.setScanEnabled(false);
        idle();
        // A purifier that advertises during the pause produces no discovery broadcast.
        Purifier.advertise(app, "AG6", ADDRESS);
        idle();
        assertTrue(found.isEmpty());

        // Resuming reports what was found: the extra is a HashMap keyed by address.
        BLEService.setScanEnabled(true);
        idle();
        HashMap<?, ?> devices = (HashMap<?, ?>) found.get(found.size() - 1)
                .getSerializableExtra("kaz.aircleaner.DISCOVER_EXTRA");
        assertTrue(devices.containsKey(ADDRESS));
    }
}
