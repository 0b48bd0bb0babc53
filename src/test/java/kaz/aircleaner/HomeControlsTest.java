/*
 * Drives HomeActivity under Robolectric against a BLEService bound through StartApp and a Purifier
 * object that advertises and is then connected through connectToDevice. Each test taps the home
 * screen's controls and checks two things: the command frame the purifier last received, and the
 * drawable resource each icon was created from. setUp clears the static DeviceState model and
 * re-enables scanning, then creates the bound service before building Home. connect and tap idle
 * the main looper before returning, so the service's callbacks and the status redraws have landed
 * before any assertion reads the views or the frame.
 */
package kaz.aircleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import standin.Purifier;
import standin.StartApp;

/**
 * The home screen's controls for each model, driving the purifier stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeControlsTest {

    Application app;
    /**
     * Controller for the bound service; tearDown destroys it so no connection carries over into
     * the next test.
     */
    ServiceController<BLEService> service;
    /**
     * Reassigned by the test that sets a model first, so the helpers always read whichever Home
     * was built last.
     */
    HomeActivity home;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Static state an earlier test may have left (WebActivity pauses scanning until it stops).
        DeviceState.getInstance().setModel(null);
        BLEService.setScanEnabled(true);
        // Created before Home is built, so connect can call service.get() directly and Home starts
        // while the service already exists.
        service = StartApp.createBoundService(app, BLEService.class);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    /**
     * Advertises a Purifier under the model name, has the service connect to its device, and idles
     * the looper. By the time it returns, the connection and the status read on connect have
     * redrawn Home, which is why the power icon already shows on.
     */
    Purifier connect(String model, String address) {
        Purifier purifier = Purifier.advertise(app, model, address);
        service.get().connectToDevice(purifier.device());
        ShadowLooper.idleMainLooper();
        return purifier;
    }

    /**
     * Returns whichever fragment sits in the pnlControls container. Its class shows which model's
     * controls Home chose: HomeFragment for AG6, and HomeHba250Fragment for the HPA models and
     * when no model is set.
     */
    Fragment controls() {
        return home.getSupportFragmentManager().findFragmentById(R.id.pnlControls);
    }

    /** Taps the view and returns the frame the purifier received. */
    byte[] tap(Purifier purifier, int id) {
        home.findViewById(id).performClick();
        // Idling lets the click's write reach the purifier before lastCommand is read. lastCommand
        // stays null when nothing has been sent, which the disconnect test relies on.
        ShadowLooper.idleMainLooper();
        return purifier.lastCommand();
    }

    /**
     * Shifts right by bit and masks the lowest bit, so bits count from 0 at the least significant
     * end; 0x09 reads true for bits 0 and 3 only. The byte is sign-extended to int before the
     * shift, so bit 7 still reads correctly for negative bytes such as 0x80.
     */
    static boolean bit(byte[] frame, int index, int bit) {
        return (frame[index] >> bit & 1) != 0;
    }

    /**
     * Gives the resource id the background was inflated from, so assertions compare R.drawable ids
     * rather than bitmaps.
     */
    int background(int id) {
        return shadowOf(home.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * Same as background, but for an ImageView's source drawable.
     */
    int image(int id) {
        return shadowOf(((ImageView) home.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void ag6ControlsSendTheirCommandFrames() {
        Purifier purifier = connect("AG6", "00:11:22:33:44:55");
        assertTrue(controls() instanceof HomeFragment);

        assertTrue(bit(tap(purifier, R.id.ag6_timer_img), 12, 7));
        assertTrue(bit(tap(purifier, R.id.ag6_timer_up_arrow_img), 2, 0));
        assertTrue(bit(tap(purifier, R.id.ag6_timer_down_arrow_img), 2, 1));
        assertTrue(bit(tap(purifier, R.id.ag6_purification_img), 1, 2));
        assertTrue(bit(tap(purifier, R.id.ag6_oscillation_img), 4, 6));
        assertTrue(bit(tap(purifier, R.id.ag6_brightness_img), 2, 2));
        // Opens the auto-mode rows without sending anything checked here; the VOC auto row tapped
        // next must set bit 4 of byte 2.
        home.findViewById(R.id.ag6_auto_img).performClick();
        assertTrue(bit(tap(purifier, R.id.voc_auto_mode_rl), 2, 4));

        // The power icon starts lit from the status read on connect. Sending power (bit 0 of byte
        // 1) turns it off before any new status arrives.
        assertEquals(R.drawable.ag6_power_on, image(R.id.ag6_power_img));
        assertTrue(bit(tap(purifier, R.id.ag6_power_img), 1, 0));
        assertEquals(R.drawable.ag6_power_black_off, image(R.id.ag6_power_img));
    }

    @Test
    public void theAutoRowsDoNothingBeforeAnyStatusIsKnown() {
        // The last purifier was an AG6, and no status has been read since this Home opened.
        DeviceState.getInstance().setModel(DeviceState.DeviceModel.AG6);
        // Rebuilt after the model is set, so this Home shows AG6 controls without ever having
        // connected.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(controls() instanceof HomeFragment);

        home.findViewById(R.id.ag6_auto_img).performClick();
        for (int row : new int[]{R.id.voc_auto_mode_rl, R.id.allergen_auto_mode_rl,
                R.id.voc_allergen_auto_mode_rl, R.id.off_mode_rl})
            home.findViewById(row).performClick();
    }

    @Test
    public void hba250ButtonsSendCommandFramesAndTheIconsShowTheStatus() {
        Purifier purifier = connect("HPA250B", "00:11:22:33:44:55");
        assertTrue(controls() instanceof HomeHba250Fragment);
        // Power shows on from the status read on connect; the tap then sends bit 0 of byte 1 and
        // the icon flips to off at once.
        assertEquals(R.drawable.power_on, background(R.id.btnPower));

        assertTrue(bit(tap(purifier, R.id.btnPower), 1, 0));
        assertEquals(R.drawable.power_off, background(R.id.btnPower));

        // Power on in germ mode (fanFlag3).
        purifier.notifyStatus(new byte[]{(byte) 0xA5, 0x09});
        // Delivers the notified status so the three icons redraw from it.
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.power_on, background(R.id.btnPower));
        assertEquals(R.drawable.germ_on, background(R.id.btnGerm));
        assertEquals(R.drawable.turbo_off, background(R.id.btnTurbo));
    }

    @Test
    public void eachHba250ButtonSetsOnlyItsOwnBit() {
        Purifier purifier = connect("HPA8350B", "00:11:22:33:44:55");
        // {button, byte, bit}: the four modes in the status order are fanSpeed1-4, then VOC auto
        // (filterAlarm), allergen auto (nightMode), light (childLock), timer up (ledOn), power.
        int[][] buttons = {{R.id.btnGerm, 1, 1}, {R.id.btnGeneralClean, 1, 2}, {R.id.btnAllergen, 1, 3},
                {R.id.btnTurbo, 1, 4}, {R.id.btnVOCSensor, 1, 5}, {R.id.btnAllergenAutoSet, 2, 3},
                {R.id.btnLightbulb250, 2, 2}, {R.id.btnTimerUp, 2, 0}, {R.id.btnPower, 1, 0}};
        for (int[] button : buttons) {
            byte[] frame = tap(purifier, button[0]);
            // Checks all sixteen bits of bytes 1 and 2, so a button that also sets a neighbouring
            // bit fails. The message names the button's resource entry, the byte and the bit.
            for (int index = 1; index <= 2; index++)
                for (int b = 0; b < 8; b++)
                    assertEquals(home.getResources().getResourceEntryName(button[0]) + " byte " + index + " bit " + b,
                            index == button[1] && b == button[2], bit(frame, index, b));
        }
    }

    @Test
    public void theControlsFollowTheModelAndResetOnDisconnect() {
        // With no model set, Home defaults to the HBA250 controls.
        assertTrue(controls() instanceof HomeHba250Fragment);
        Purifier ag6 = connect("AG6", "00:11:22:33:44:55");
        assertTrue(controls() instanceof HomeFragment);
        assertEquals(R.drawable.ag6_power_on, image(R.id.ag6_power_img));

        // Drops the link through the GATT the service exposes statically, as a lost connection
        // would. The looper is then idled so Home can grey the power icon.
        BLEService.getGatt().disconnect();
        ShadowLooper.idleMainLooper();
        assertFalse(ag6.isConnected());
        assertEquals(R.drawable.ag6_power_black_off, image(R.id.ag6_power_img));
        // Nothing is sent while no purifier is connected.
        assertNull(tap(ag6, R.id.ag6_power_img));

        // A purifier at another address switches the container back to HBA250 controls, lit from
        // its own status.
        connect("HPA250B", "00:11:22:33:44:66");
        assertTrue(controls() instanceof HomeHba250Fragment);
        assertEquals(R.drawable.power_on, background(R.id.btnPower));
    }
}
