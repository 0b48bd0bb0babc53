/*
 * Encodes and decodes the 20-byte packets exchanged with an air cleaner over Bluetooth, and keeps
 * several small address-keyed lists in SharedPreferences. IncomingPacket unpacks a received byte
 * array into flags and small integers. OutgoingPacket and isScheduleActive both rebuild an
 * IncomingPacket from a Base64 string read from preferences under PrefsHelper.storedStateKey.
 * OutgoingPacket seeds its timer and schedule fields from that copy, clears its control bits and
 * stamps the current clock; buildPacket then packs everything into bytes. Many bit positions
 * differ when DeviceState reports the AG6 model, so both directions check the model field by
 * field.
 */
package kaz.aircleaner;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import app.ui.PrefsHelper;
import util.BluetoothUtils;

/**
 * Holds no state of its own: every method works only on its arguments, the bytes passed in, or
 * SharedPreferences.
 */
public class AirCleanerUtil {

    /**
     * Build one per command: construct it, set the control fields to send, then call buildPacket.
     * Fields are package-private and are only turned into bytes by buildPacket.
     */
    public static class OutgoingPacket {
        boolean fanSpeed1;
        boolean fanSpeed2;
        boolean fanSpeed3;
        boolean fanSpeed4;
        boolean vocAutoToggle;
        boolean timerEnabled;
        boolean powerOn;
        int timerOnHour;
        int timerOnMode;
        int timerOffMode;
        boolean timerOnEnabled;
        int timerOffHour;
        int timerOffMinute;
        boolean timerOffEnabled;
        boolean timerUp;
        boolean timerDown;
        int hour;
        int minute;
        int weekday;
        /**
         * Only the low 3 bits are sent, as bits 5-7 of byte 2.
         */
        int fanMode;
        boolean allergenAutoToggle;
        boolean lightStep;
        boolean sleepTimer;
        boolean oscillationToggle;
        int scheduleStartHour;
        int scheduleStartMinute;
        boolean scheduleEnabled;
        int scheduleMode;
        int scheduleDay1Start;
        int scheduleDay1End;
        int scheduleDay2Start;
        int scheduleDay2End;
        int scheduleDay3Start;
        int scheduleDay3End;
        int scheduleDay4Start;
        int scheduleDay4End;
        int scheduleDay5Start;
        int scheduleDay5End;
        int scheduleDay6End;
        boolean scheduleDay6Enabled;
        boolean scheduleDay7Enabled;
        boolean ag6Mode1;
        boolean ag6Mode2;
        boolean ag6Mode3;
        boolean ag6Mode4;
        boolean ag6Mode5;
        boolean ag6Mode6;
        boolean weekdayFlag1;
        boolean weekdayFlag2;
        boolean weekdayFlag3;
        boolean weekdayFlag4;
        boolean weekdayFlag5;
        boolean weekdayFlag6;
        boolean weekdayFlag7;
        boolean lockFlag1;
        boolean lockFlag2;
        boolean lockFlag3;
        boolean lockFlag4;
        boolean lockFlag5;
        boolean lockFlag6;
        boolean lockFlag7;
        boolean modeFlag;
        boolean modeFlag1;
        boolean modeFlag2;
        boolean modeFlag3;
        boolean modeFlag4;
        boolean modeFlag5;
        boolean modeFlag6;
        boolean extraFlag1;
        boolean extraFlag2;
        boolean extraFlag3;
        int fanModeAg6;

        public OutgoingPacket(Context context) {
            // Start from the last stored incoming packet
            final SharedPreferences state = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            final String storedState = state.getString(PrefsHelper.storedStateKey(context), "");
            // When nothing has been stored yet, the default empty string decodes to an empty
            // array. IncomingPacket then fails on its first index, logs the error and leaves every
            // field at 0 or false, so all carried-over fields below become zero.
            final IncomingPacket copy = new IncomingPacket(Base64.decode(storedState.getBytes(), Base64.DEFAULT));

            // Power, fan, button and auto-mode bits start cleared on every new packet, so the caller
            // must set the ones to send. Timer and schedule fields are carried over from the
            // stored state.
            powerOn = false;
            fanSpeed1 = false;
            fanSpeed2 = false;
            fanSpeed3 = false;
            fanSpeed4 = false;
            vocAutoToggle = false;
            timerEnabled = false;
            ag6Mode1 = false;
            ag6Mode2 = false;
            ag6Mode3 = false;
            ag6Mode4 = false;
            ag6Mode5 = false;
            ag6Mode6 = false;
            timerUp = false;
            timerDown = false;
            lightStep = false;
            allergenAutoToggle = false;
            fanMode = 0;
            oscillationToggle = false;

            final Calendar c = Calendar.getInstance(TimeZone.getDefault(), Locale.US);
            hour = c.get(Calendar.HOUR_OF_DAY);
            // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Subtracting 1 gives 0-6,
            // which fits the 3 bits this value gets in byte 3; for example, Wednesday 4 becomes 3.
            weekday = c.get(Calendar.DAY_OF_WEEK) - 1;
            minute = c.get(Calendar.MINUTE);

            sleepTimer = false;

            // Pairings follow these assignments, not the names. For example, timerOnMode takes
            // inTimerOffMinute, the top two bits of incoming byte 8. An incoming 0xC5 there gives
            // 3, which buildPacket writes back as 0xC0 in bits 6-7 of byte 5.
            timerOnHour = copy.inTimerOnHour;
            timerOnEnabled = copy.inChildLockFlag;
            timerOnMode = copy.inTimerOffMinute;

            timerOffHour = copy.inTimerOffHour;
            timerOffMinute = copy.inScheduleStartHour;
            timerOffEnabled = copy.inLightFlag;
            timerOffMode = copy.inScheduleEndMinute;

            scheduleStartHour = copy.inScheduleEndHour;
            scheduleStartMinute = copy.inDay1Start;
            scheduleEnabled = copy.inLedFlag;
            scheduleMode = copy.inDay2End;

            scheduleDay1Start = copy.inDay2Start;
            scheduleDay1End = copy.inDay3Start;

            scheduleDay2Start = copy.inDay4Start;
            scheduleDay2End = copy.inDay4End;

            scheduleDay3Start = copy.inDay5Start;
            scheduleDay3End = copy.inDay5End;

            scheduleDay4Start = copy.inDay6End;
            scheduleDay4End = copy.inTimerOnMinute;

            scheduleDay5Start = copy.inScheduleStartMinute;

            // Maps the air-quality value to a level: 2 or 3 give 1, 4 and above give 2, anything
            // lower gives 0. buildPacket sends this level only for non-AG6 models, in bits 6-7 of
            // byte 17. For AG6 it computes its own value instead.
            final byte aqi = (byte) AlertsService.getAirQualityValue();

            if (aqi >= 2 && aqi <= 3) {
                scheduleDay5End = 1;
            } else if (aqi >= 4) {
                scheduleDay5End = 2;
            } else {
                scheduleDay5End = 0;
            }

            scheduleDay6End = copy.inDay1End;
            // Incoming byte 1 bit 7 becomes outgoing byte 18 bit 3.
            scheduleDay6Enabled = copy.fanFlag7;

            // For AG6, the seven flags decoded from incoming byte 6 come back out here in bits 0-6
            // of outgoing byte 19.
            weekdayFlag1 = copy.inFlag1;
            weekdayFlag2 = copy.inFlag2;
            weekdayFlag3 = copy.inFlag3;
            weekdayFlag4 = copy.inFlag4;
            weekdayFlag5 = copy.inFlag5;
            weekdayFlag6 = copy.inFlag6;
            weekdayFlag7 = copy.inFlag7;

            // For AG6 these come from incoming byte 19 and are sent spread over the high bits of
            // bytes 6, 8, 10 and 11.
            lockFlag1 = copy.inWeekdayFlag1;
            lockFlag2 = copy.inWeekdayFlag2;
            lockFlag3 = copy.inWeekdayFlag3;
            lockFlag4 = copy.inWeekdayFlag4;
            lockFlag5 = copy.inWeekdayFlag5;
            lockFlag6 = copy.inWeekdayFlag6;
            lockFlag7 = copy.inWeekdayFlag7;

            // For non-AG6, the flags read from incoming byte 6 come back out here in byte 19. For
            // AG6 they come from the high bits of incoming bytes 13-16 and go to bytes 12-14.
            modeFlag = copy.inLockFlag1;
            modeFlag1 = copy.inLockFlag2;
            modeFlag2 = copy.inLockFlag3;
            modeFlag3 = copy.inLockFlag4;
            modeFlag4 = copy.inLockFlag5;
            modeFlag5 = copy.inLockFlag6;
            modeFlag6 = copy.inLockFlag7;

            scheduleDay7Enabled = copy.inTimerFlag;
            extraFlag1 = copy.inDay3Enabled;
            extraFlag2 = copy.inDay4Enabled;
            extraFlag3 = copy.inDay5Enabled;
            fanModeAg6 = copy.inFanSpeedAg6;

            System.out.println("Fan speed mode for AG6 sent ++ " + fanModeAg6);
        }

        /**
         * Returns a fresh 20-byte array on each call. Fields narrower than their slot are masked
         * before shifting, while hour, minute and the schedule bytes are cast whole and must
         * already fit below the flag bits placed over them. For AG6 this call also overwrites the
         * scheduleDay5End field.
         */
        public byte[] buildPacket() {
            final byte[] data = new byte[20];
            Arrays.fill(data, (byte) 0);

            // Byte 0 is always this constant, and the device fields start at byte 1.
            data[0] = (byte) 0xA5;

            data[1] = setBit(data[1], 0, powerOn);

            // AG6 uses bits 1-6 of byte 1 for its six mode flags. Other models use bits 1-4 for
            // fan speed and bit 5 for the VOC auto toggle; AG6 moves that toggle to byte 2 bit
            // 4.
            if (DeviceState.getInstance().getModel() == DeviceState.DeviceModel.AG6) {
                data[1] = setBit(data[1], 1, ag6Mode1);
                data[1] = setBit(data[1], 2, ag6Mode2);
                data[1] = setBit(data[1], 3, ag6Mode3);
                data[1] = setBit(data[1], 4, ag6Mode4);
                data[1] = setBit(data[1], 5, ag6Mode5);
                data[1] = setBit(data[1], 6, ag6Mode6);
            }

            else{
                data[1] = setBit(data[1], 1, fanSpeed1);
                data[1] = setBit(data[1], 2, fanSpeed2);
                data[1] = setBit(data[1], 3, fanSpeed3);
                data[1] = setBit(data[1], 4, fanSpeed4);
                data[1] = setBit(data[1], 5, vocAutoToggle);
            }

            data[1] = setBit(data[1], 7, timerEnabled);

            data[2] = setBit(data[2], 0, timerUp);
            data[2] = setBit(data[2], 1, timerDown);
            data[2] = setBit(data[2], 2, lightStep);
            data[2] = setBit(data[2], 3, allergenAutoToggle);

            if (DeviceState.getInstance().getModel() == DeviceState.DeviceModel.AG6) {
                data[2] = setBit(data[2], 4, vocAutoToggle);
            }

            // For example, fanMode 3 ORs in 0x60. The five button flags in bits 0-4 are left as
            // they are.
            data[2] |= (byte) ((fanMode & 7) << 5);

            // Hour 0-23 needs bits 0-4 at most (23 is 10111), leaving bits 5-7 for the weekday.
            // Wednesday at 14:00 gives 0x0E | 0x60 = 0x6E.
            data[3] = (byte) hour;
            data[3] |= (byte) ((weekday & 7) << 5);

            // Minute 0-59 fits bits 0-5. Bit 6 (AG6 oscillation) and bit 7 (sleep timer) are set after
            // it.
            data[4] = (byte) minute;

            if (DeviceState.getInstance().getModel() == DeviceState.DeviceModel.AG6) {
                data[4] = setBit(data[4], 6, oscillationToggle);
            }

            data[4] = setBit(data[4], 7, sleepTimer);

            // Hour in bits 0-4, enabled flag in bit 5, two-bit mode in bits 6-7. Hour 7, enabled,
            // mode 2 gives 0x07 | 0x20 | 0x80 = 0xA7. The same layout is used for bytes 7 and 9
            // below.
            data[5] = (byte) timerOnHour;
            data[5] = setBit(data[5], 5, timerOnEnabled);
            data[5] |= (byte) ((timerOnMode & 3) << 6);

            data[6] = (byte) timerOffHour;

            // AG6 places its seven lock flags two per byte in the spare high bits: 6-7 here, 4-5
            // in byte 8, 2-3 in byte 10, and lockFlag1 alone in byte 11 bit 5.
            if (DeviceState.getInstance().getModel() == DeviceState.DeviceModel.AG6) {
                data[6] = setBit(data[6], 6, lockFlag6);
                data[6] = setBit(data[6], 7, lockFlag7);
            }

            data[7] = (byte) timerOffMinute;
            data[7] = setBit(data[7], 5, timerOffEnabled);
            data[7] |= (byte) ((timerOffMode & 3) << 6);

            data[8] = (byte) scheduleStartHour;

            if (DeviceState.getInstance().getModel() == DeviceState.DeviceModel.AG6) {
                data[8] = setBit(data[8], 6, lockFlag4);
                data[8] = setBit(data[8], 7, lockFlag5);
            }

            data[9] = (byte) scheduleStartMinute;
            data[9] = setBit(data[9], 5, scheduleEnabled);
            data[9] |= (byte) ((scheduleMode & 3) << 6);

            data[10] = (byte) scheduleDay1Start;

            if (DeviceState.getInstance().getModel() == DeviceState.DeviceModel.AG6) {
                data[10] = setBit(data[10], 6, lockFlag2);
                data[10] = setBit(data[10], 7, lockFlag3);
            }

            data[11] = (byte) scheduleDay1End;

            if (DeviceState.getInstance().getModel() == DeviceState.DeviceModel.AG6) {
                data[11] = setBit(data[11], 5, lockFlag1);
            }

            data[12] = (byte) scheduleDay2Start;

            // The AG6 mode flags likewise fill spare high bits: modeFlag5-6 here, modeFlag2-4 in
            // byte 13, and modeFlag with modeFlag1 in byte 14.
            if (DeviceState.getInstance().getModel() == DeviceState.DeviceModel.AG6) {
                data[12] = setBit(data[12], 6, modeFlag5);
                data[12] = setBit(data[12], 7, modeFlag6);
            }

            data[13] = (byte) scheduleDay2End;

            if (DeviceState.getInstance().getModel() == DeviceState.DeviceModel.AG6) {
                data[13] = setBit(data[13], 5, modeFlag2);
                data[13] = setBit(data[13], 6, modeFlag3);
                data[13] = setBit(data[13], 7, modeFlag4);
            }

            data[14] = (byte) scheduleDay3Start;

            if (DeviceState.getInstance().getModel() == DeviceState.DeviceModel.AG6) {
                data[14] = setBit(data[14], 6, modeFlag);
                data[14] = setBit(data[14], 7, modeFlag1);
            }

            data[15] = (byte) scheduleDay3End;

            if (DeviceState.getInstance().getModel() == DeviceState.DeviceModel.AG6) {
                data[15] = setBit(data[15], 5, scheduleDay7Enabled);
            }

            data[16] = (byte) scheduleDay4Start;

            if (DeviceState.getInstance().getModel() == DeviceState.DeviceModel.AG6) {
                // AG6 layout of byte 17: scheduleDay4End in bits 0-2, extraFlag1 in bit 3, three
                // bits of scheduleDay5Start in bits 4-6, extraFlag2 in bit 7. With 2, true, 5 and
                // false, this gives 0x02 | 0x08 | 0x50 = 0x5A.
                data[17] = (byte) scheduleDay4End;
                data[17] = setBit(data[17], 3, extraFlag1);
                data[17] |= (byte) ((scheduleDay5Start & 7) << 4);
                data[17] = setBit(data[17], 7, extraFlag2);
            } else {
                // Other models use scheduleDay4End in bits 0-2, scheduleDay5Start in bits 3-5 and
                // the 2-bit air-quality level in bits 6-7. With 1, 4 and level 2, this gives 0x01
                // | 0x20 | 0x80 = 0xA1.
                data[17] = (byte) scheduleDay4End;
                data[17] |= (byte) ((scheduleDay5Start & 7) << 3);
                data[17] |= (byte) ((scheduleDay5End & 3) << 6);
            }

            // Only the low 3 bits are kept, so the flag in bit 3 cannot be disturbed by the value.
            data[18] = (byte) (scheduleDay6End & 7);
            data[18] = setBit(data[18], 3, scheduleDay6Enabled);

            if (DeviceState.getInstance().getModel() == DeviceState.DeviceModel.AG6) {
                data[18] = setBit(data[18], 4, extraFlag3);

                // AG6 uses a 3-bit level in bits 5-7: 2 or 3 give 2, 4 and above give 5, anything
                // lower gives 0. An air-quality value of 4 therefore ORs in 5 << 5 = 0xA0.
                final int aqi = AlertsService.getAirQualityValue();

                if (aqi >= 2 && aqi <= 3) {
                    scheduleDay5End = 2;
                } else if (aqi >= 4) {
                    scheduleDay5End = 5;
                } else {
                    scheduleDay5End = 0;
                }
                data[18] |= (byte) ((scheduleDay5End & 7) << 5);
            }

            // Byte 19 always carries seven flags in bits 0-6; which seven depends on the model.
            // Bit 7 stays 0.
            if (DeviceState.getInstance().getModel() == DeviceState.DeviceModel.AG6) {
                data[19] = setBit(data[19], 0, weekdayFlag1);
                data[19] = setBit(data[19], 1, weekdayFlag2);
                data[19] = setBit(data[19], 2, weekdayFlag3);
                data[19] = setBit(data[19], 3, weekdayFlag4);
                data[19] = setBit(data[19], 4, weekdayFlag5);
                data[19] = setBit(data[19], 5, weekdayFlag6);
                data[19] = setBit(data[19], 6, weekdayFlag7);
            } else {
                data[19] = setBit(data[19], 0, modeFlag);
                data[19] = setBit(data[19], 1, modeFlag1);
                data[19] = setBit(data[19], 2, modeFlag2);
                data[19] = setBit(data[19], 3, modeFlag3);
                data[19] = setBit(data[19], 4, modeFlag4);
                data[19] = setBit(data[19], 5, modeFlag5);
                data[19] = setBit(data[19], 6, modeFlag6);
            }

            System.out.println("Outgoing data array ++ " + BluetoothUtils.bytesToString(data));

            return data;
        }
    }

    /**
     * Decodes a received packet. Its package-private fields are read directly by OutgoingPacket
     * and isScheduleActive.
     */
    public static class IncomingPacket {
        boolean powerFlag;
        boolean vocAutoOn;
        boolean allergenAutoOn;
        boolean fanFlag3;
        boolean fanFlag4;
        boolean fanFlag5;
        boolean fanFlag6;
        boolean fanFlag7;
        boolean oscillationOn;
        int inFanSpeedAg6;
        int lightLevel;
        int vocLevel;
        boolean inLedFlag;
        boolean inLightFlag;
        boolean inChildLockFlag;
        int inTimerHour;
        int pollenLevel;
        boolean inTimerFlag;
        int preFilterLifeStep;
        int filterLifeStep;
        boolean inFlag1;
        boolean inFlag2;
        boolean inFlag3;
        boolean inFlag4;
        boolean inFlag5;
        boolean inFlag6;
        boolean inFlag7;

        boolean inLockFlag3;
        boolean inLockFlag4;
        boolean inLockFlag5;
        boolean inLockFlag6;
        boolean inLockFlag7;
        int inTimerOnHour;
        int inTimerOnMinute;
        int inTimerOffHour;
        int inTimerOffMinute;
        int inScheduleStartHour;
        int inScheduleStartMinute;
        int inScheduleEndHour;
        int inScheduleEndMinute;
        int inDay1Start;
        int inDay1End;
        int inDay2Start;
        int inDay2End;
        int inDay3Start;
        int inDay4Start;
        int inDay4End;
        int inDay5Start;
        int inDay5End;
        int inDay6End;
        boolean inDay3Enabled;
        boolean inDay4Enabled;
        boolean inWeekdayFlag1;
        boolean inWeekdayFlag2;
        boolean inWeekdayFlag3;
        boolean inWeekdayFlag4;
        boolean inWeekdayFlag5;
        boolean inWeekdayFlag6;
        boolean inWeekdayFlag7;
        boolean inDay5Enabled;
        boolean inLockFlag1;
        boolean inLockFlag2;

        /**
         * Parsing runs inside a try block. An array shorter than 20 bytes stops at the first index
         * past its end: fields read before that point keep their values, the rest stay 0 or false,
         * and the error is logged rather than thrown.
         */
        public IncomingPacket(byte[] data) {

            System.out.println("Incoming data array ++ " + BluetoothUtils.bytesToString(data));

            try {
                // Byte 0 is never read; decoding starts at byte 1.
                powerFlag = isBitSet(data[1], 0);
                vocAutoOn = isBitSet(data[1], 1);
                allergenAutoOn = isBitSet(data[1], 2);

                if (DeviceState.getInstance().getModel() == DeviceState.DeviceModel.AG6) {
                    isBitSet(data[1], 4);
                    isBitSet(data[1], 5);
                    isBitSet(data[1], 6);
                    // Bits 4-6 of byte 1 give the AG6 fan speed, 0-7. For example, 0x35 shifted
                    // right by 4 gives 3.
                    inFanSpeedAg6 = (((data[1] & 0xFF)) >> 4)  & 7;
                    System.out.println("Fan speed mode for AG6 received ++ " + inFanSpeedAg6);
                    oscillationOn = isBitSet(data[1], 3);
                }

                else
                {
                    fanFlag3 = isBitSet(data[1], 3);
                    fanFlag4 = isBitSet(data[1], 4);
                    fanFlag5 = isBitSet(data[1], 5);
                    fanFlag6 = isBitSet(data[1], 6);
                }

                fanFlag7 = isBitSet(data[1], 7);

                // Bits 0-1 are the light level and bits 2-3 the VOC level. For 0x0E, this gives
                // light 2 and VOC 3.
                lightLevel = (data[2] & 0xFF) & 3;
                vocLevel = ((data[2] & 0xFF) & 12) >> 2;

                inLedFlag = isBitSet(data[3], 5);
                inLightFlag = isBitSet(data[3], 6);
                inChildLockFlag = isBitSet(data[3], 7);

                // Bits 0-4 hold the timer hour. The pollen level takes bits 5-7 on AG6 but only
                // bits 5-6 elsewhere, so 0xE3 gives 7 on AG6 and 3 on other models.
                inTimerHour = (data[4] & 0xFF) & 31;
                if (DeviceState.getInstance().getModel() == DeviceState.DeviceModel.AG6) {
                    pollenLevel = ((data[4] & 0xFF) & ~31) >> 5;
                }
                else
                {
                    pollenLevel = ((data[4] & 0xFF) & 96) >> 5;
                }

                if (DeviceState.getInstance().getModel() == DeviceState.DeviceModel.AG6) {
                    inTimerFlag = isBitSet(data[5], 4);
                    // On AG6 both filter values share the low nibble and bit 4 is a flag. On other
                    // models the low nibble is the filter and the high nibble the pre-filter, so
                    // 0x5A gives 10 and 5.
                    filterLifeStep = preFilterLifeStep = (data[5] & 0xFF) & 15;
                }
                else
                {
                    filterLifeStep = (data[5] & 0xFF) & 15;
                    preFilterLifeStep = ((data[5] & 0xFF) & ~15) >> 4;
                }

                if (DeviceState.getInstance().getModel() == DeviceState.DeviceModel.AG6) {
                    inFlag1 = isBitSet(data[6], 0);
                    inFlag2 = isBitSet(data[6], 1);
                    inFlag3 = isBitSet(data[6], 2);
                    inFlag4 = isBitSet(data[6], 3);
                    inFlag5 = isBitSet(data[6], 4);
                    inFlag6 = isBitSet(data[6], 5);
                    inFlag7 = isBitSet(data[6], 6);
                }
                else
                {
                    inLockFlag1 = isBitSet(data[6], 0);
                    inLockFlag2 = isBitSet(data[6], 1);
                    inLockFlag3 = isBitSet(data[6], 2);
                    inLockFlag4 = isBitSet(data[6], 3);
                    inLockFlag5 = isBitSet(data[6], 4);
                    inLockFlag6 = isBitSet(data[6], 5);
                    inLockFlag7 = isBitSet(data[6], 6);
                }

                // Bytes 7-12 alternate two splits: mask 31 with shift 5 gives 0-31 and 0-7, while
                // mask 63 with shift 6 gives 0-63 and 0-3. For example, 0xC5 in byte 8 gives
                // inTimerOffHour 5 and inTimerOffMinute 3.
                inTimerOnHour = (data[7] & 0xFF) & 31;
                inTimerOnMinute = ((data[7] & 0xFF) & ~31) >> 5;

                inTimerOffHour = (data[8] & 0xFF) & 63;
                inTimerOffMinute = ((data[8] & 0xFF) & ~63) >> 6;

                inScheduleStartHour = (data[9] & 0xFF) & 31;
                inScheduleStartMinute = ((data[9] & 0xFF) & ~31) >> 5;

                inScheduleEndHour = (data[10] & 0xFF) & 63;
                inScheduleEndMinute = ((data[10] & 0xFF) & ~63) >> 6;

                inDay1Start = (data[11] & 0xFF) & 31;
                inDay1End = ((data[11] & 0xFF) & ~31) >> 5;

                inDay2Start = (data[12] & 0xFF) & 63;
                inDay2End = ((data[12] & 0xFF) & ~63) >> 6;

                // Bytes 13-17 keep their values in the low bits. On AG6 the high bits carry flags,
                // including lock flags that other models read from byte 6.
                inDay3Start = (data[13] & 0xFF) & 31;

                if (DeviceState.getInstance().getModel() == DeviceState.DeviceModel.AG6) {
                    inDay3Enabled = isBitSet(data[13], 5);
                    inLockFlag6 = isBitSet(data[13], 6);
                    inLockFlag7 = isBitSet(data[13], 7);
                }

                inDay4Start = (data[14] & 0xFF) & 63;

                if (DeviceState.getInstance().getModel() == DeviceState.DeviceModel.AG6) {
                    inLockFlag4 = isBitSet(data[14], 6);
                    inLockFlag5 = isBitSet(data[14], 7);
                }

                inDay4End = (data[15] & 0xFF) & 31;

                if (DeviceState.getInstance().getModel() == DeviceState.DeviceModel.AG6) {
                    inDay4Enabled = isBitSet(data[15], 5);
                    inLockFlag2 = isBitSet(data[15], 6);
                    inLockFlag3 = isBitSet(data[15], 7);
                }

                inDay5Start = (data[16] & 0xFF) & 63;

                if (DeviceState.getInstance().getModel() == DeviceState.DeviceModel.AG6) {
                    inLockFlag1 = isBitSet(data[16], 7);
                }

                inDay5End = (data[17] & 0xFF) & 31;

                if (DeviceState.getInstance().getModel() == DeviceState.DeviceModel.AG6) {
                    inDay5Enabled = isBitSet(data[17], 5);
                }

                // Keeps the low 6 bits, 0-63.
                inDay6End = (data[18] & 0x3F);

                if (DeviceState.getInstance().getModel() == DeviceState.DeviceModel.AG6) {
                    inWeekdayFlag1  = isBitSet(data[19], 0);
                    inWeekdayFlag2  = isBitSet(data[19], 1);
                    inWeekdayFlag3  = isBitSet(data[19], 2);
                    inWeekdayFlag4  = isBitSet(data[19], 3);
                    inWeekdayFlag5  = isBitSet(data[19], 4);
                    inWeekdayFlag6  = isBitSet(data[19], 5);
                    inWeekdayFlag7  = isBitSet(data[19], 6);
                }
            }
            catch(Exception er) {
                // Logs the hex dump of the whole input, so a bad packet can be matched to its
                // bytes.
                Log.e("DeviceSettings", "Error reading incoming data packet (invalid format) " + er.getMessage()+ "  +++ Data = " + bytesToHex(data));
            }
        }
    }
    /**
     * Reads the whole stored map, adds or replaces the name for MAC, and writes the map back; a
     * MAC already present gets the new name.
     */
    public static void putGapName(final Context context, final String MAC, final String Name) {
        HashMap<String, String> gapNameList = getGapNameList(context);

        if (gapNameList == null)
            gapNameList = new HashMap<String, String>();

        gapNameList.put(MAC, Name);
        AirCleanerUtil.saveGapNameList(context, gapNameList);
    }
    /**
     * Reads every stored entry on each call; getGapName returns null when MAC is absent.
     */
    public static boolean hasGapName(final Context context, final String MAC) {
        return getGapNameList(context).containsKey(MAC);
    }
    public static String getGapName(final Context context, final String MAC) {
        return getGapNameList(context).get(MAC);
    }
    /**
     * Every stored value is converted with toString. The returned map is new, so changes to it are
     * kept only after being passed to saveGapNameList.
     */
    public static HashMap<String, String> getGapNameList(final Context context) {
        final SharedPreferences settings = context.getSharedPreferences("GAPNameList", Context.MODE_PRIVATE);
        final Map<String, ?> tmpMap = settings.getAll();
        final HashMap<String, String> ret = new HashMap<String, String>();

        for (final Map.Entry<String, ?> entry : tmpMap.entrySet()) {
            ret.put(entry.getKey(), entry.getValue().toString());
        }
        return ret;
    }
    /**
     * Only puts entries and never clears the editor, so stored keys missing from gapNameList
     * remain. commit writes synchronously before returning.
     */
    public static void saveGapNameList(final Context context, final HashMap<String, String> gapNameList) {
        final SharedPreferences settings = context.getSharedPreferences("GAPNameList", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();

        if (gapNameList.size() == 0)
            editor.remove("GAPNameList");
        else {
            for (final Map.Entry<String, String> entry : gapNameList.entrySet())
                editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();
    }
    /**
     * Returns true only when today's bit is in the schedule's day mask and the current time lies
     * strictly between start and stop. A time equal to either end counts as inactive.
     */
    public static boolean isScheduleActive(final Context context, final int scheduleId) {

        final Calendar gc = Calendar.getInstance(TimeZone.getDefault(), Locale.US);
        final int dow = gc.get(Calendar.DAY_OF_WEEK);
        // Maps today to a bit: Monday 1 through Saturday 32, Sunday 64. Wednesday gives 4, and
        // schedule 1's mask 31 & 4 is non-zero, so the time check runs.
        final int dowFlag = (dow == Calendar.SUNDAY) ? 64 : (dow == Calendar.MONDAY) ? 1 : (dow == Calendar.TUESDAY) ? 2 : (dow == Calendar.WEDNESDAY) ? 4: (dow == Calendar.THURSDAY) ? 8 : (dow == Calendar.FRIDAY) ? 16 : (dow == Calendar.SATURDAY) ? 32 : 0;

        final SharedPreferences state = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        final String storedState = state.getString(PrefsHelper.storedStateKey(context), "");
        final IncomingPacket copy = new IncomingPacket(Base64.decode(storedState.getBytes(), Base64.DEFAULT));
        final Calendar calTmp = Calendar.getInstance(TimeZone.getDefault(), Locale.US);

        // All three calendars share the same fixed day and have zero seconds, so only hour and
        // minute decide the comparison.
        final GregorianCalendar now = new GregorianCalendar(2014, 1, 1, calTmp.get(Calendar.HOUR_OF_DAY), calTmp.get(Calendar.MINUTE));

        boolean isScheduled = false;
        GregorianCalendar start;
        GregorianCalendar stop;
        int day = 0;

        if (scheduleId == 1) {
            // Schedule 1 uses mask 31 (Monday to Friday) and schedule 2 uses mask 96 (Saturday and
            // Sunday). Any other ID builds its mask from the stored inFlag1-inFlag7.
            day = 31;

            // Each calendar takes its hour from one stored field and its minute from another. For
            // example, inTimerOnHour 8 and inTimerOffHour 30 give a start of 08:30.
            start = new GregorianCalendar(2014, 1, 1, copy.inTimerOnHour, copy.inTimerOffHour);
            stop = new GregorianCalendar(2014, 1, 1, copy.inDay3Start, copy.inDay4Start);
        }
        else if (scheduleId == 2) {
            day = 96;

            start = new GregorianCalendar(2014, 1, 1, copy.inScheduleStartHour, copy.inScheduleEndHour);
            stop = new GregorianCalendar(2014, 1, 1, copy.inDay4End, copy.inDay5Start);
        }
        else {
            day = (copy.inFlag7 ? 64 : 0)
                    | (copy.inFlag1 ? 1 : 0 )
                    | (copy.inFlag2 ? 2 : 0)
                    | (copy.inFlag3 ? 4 : 0)
                    | (copy.inFlag4 ? 8 : 0)
                    | (copy.inFlag5 ? 16 : 0)
                    | (copy.inFlag6 ? 32 : 0);
            start = new GregorianCalendar(2014, 1, 1, copy.inDay1Start, copy.inDay2Start);
            stop = new GregorianCalendar(2014, 1, 1, copy.inDay5End, copy.inDay6End);
        }

        // weekday not enabled, do nothing.
        if ((day & dowFlag) == 0)
            return false;

        // check current time
        isScheduled = now.after(start) && now.before(stop);
        return isScheduled;
    }
    /**
     * Same conversion as getGapNameList, but for the MacAddressList preferences file.
     */
    public static HashMap<String, String> getMacAddressList(final Context context) {
        final SharedPreferences settings = context.getSharedPreferences("MacAddressList", Context.MODE_PRIVATE);
        final Map<String, ?> tmpMap = settings.getAll();
        final HashMap<String, String> ret = new HashMap<String, String>();

        for (final Map.Entry<String, ?> entry : tmpMap.entrySet()) {
            ret.put(entry.getKey(), entry.getValue().toString());
        }
        return ret;
    }
    /**
     * Only puts entries; stored addresses missing from macList are left in place.
     */
    public static void saveMacAddressList(final Context context, final HashMap<String, String> macList) {
        final SharedPreferences settings = context.getSharedPreferences("MacAddressList", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();

        for (final Map.Entry<String, String> entry : macList.entrySet())
            editor.putString(entry.getKey(), entry.getValue());
        editor.commit();
    }
    /**
     * True only when the stored value parses to exactly 1. An absent entry, another number,
     * non-numeric text or a null device all fall through or are caught, and give false.
     */
    public static boolean isMacAddressEnabled(final Context context, final BluetoothDevice device) {
        boolean result = false;
        try {
            final String strValue = getMacAddressList(context).get(device.getAddress());

            if (strValue != null) {
                final int intValue = Integer.parseInt(strValue);

                if (intValue == 1)
                    result = true;
            }
        } catch(Exception er) {}
        return result;
    }

    /**
     * Stores the address with the value "1". An address already listed returns early without
     * writing.
     */
    public static void addToIgnoreList(Context context, String address) {
        HashMap<String, String> ignoreList = getIgnoreList(context);

        if (ignoreList==null) ignoreList=new HashMap<String, String>();

        if (!ignoreList.containsKey(address)) {
            ignoreList.put(address, "1");
        } else {
            return;
        }
        saveIgnoreList(context, ignoreList);
    }
    /**
     * An address not in the list returns early without writing.
     */
    public static void removeFromIgnoreList(Context context, String address) {
        HashMap<String, String> ignoreList = getIgnoreList(context);

        if (ignoreList.containsKey(address))
            ignoreList.remove(address);
        else return;

        saveIgnoreList(context, ignoreList);
    }
    public static boolean isIgnored(Context context, String address){
        HashMap<String, String> ignoreList = getIgnoreList(context);
        return (ignoreList.containsKey(address));
    }
    public static HashMap<String, String> getIgnoreList(final Context context) {
        final SharedPreferences settings = context.getSharedPreferences("IgnoreList", Context.MODE_PRIVATE);
        final Map<String, ?> tmpMap = settings.getAll();
        final HashMap<String, String> ret = new HashMap<String, String>();

        for (final Map.Entry<String, ?> entry : tmpMap.entrySet()) {
            ret.put(entry.getKey(), entry.getValue().toString());
        }
        return ret;
    }
    /**
     * Because the editor is cleared first, an empty map leaves the IgnoreList file with no entries
     * at all.
     */
    public static void saveIgnoreList(final Context context, final HashMap<String, String> macList) {
        final SharedPreferences settings = context.getSharedPreferences("IgnoreList", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();

        // Replace the stored list so that removed entries do not remain
        editor.clear();

        if (macList.size() == 0)
            editor.remove("IgnoreList");
        else {
            for (final Map.Entry<String, String> entry : macList.entrySet())
                editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();
    }


    /**
     * Returns an empty string when nothing has been stored.
     */
    public static String getLastDevicePaired(final Context context) {
        final SharedPreferences settings = context.getSharedPreferences("LastDevicePaired", Context.MODE_PRIVATE);
        return settings.getString("LastDevicePaired", "");
    }

    /**
     * After this call, isIgnored returns false for the same address.
     */
    public static void setLastDevicePaired(final Context context, final String address) {
        final SharedPreferences settings = context.getSharedPreferences("LastDevicePaired", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putString("LastDevicePaired", address);
        editor.commit();

        // Remove from ignore list
        AirCleanerUtil.removeFromIgnoreList(context, address);
    }

    /**
     * The byte is sign-extended before the shift, but & 1 keeps only the wanted bit. For example,
     * 0x80 (-128) shifted right by 7 is -1, and -1 & 1 is 1.
     */
    private static boolean isBitSet(final byte data, final int pos) {
        return ((data >> pos) & 1) == 1;
    }

    /**
     * Returns the changed byte rather than changing it in place, so callers must assign the
     * result. The compound assignment narrows back to byte: setBit(0, 7, true) gives (byte) 0x80,
     * which is -128.
     */
    private static byte setBit(byte data, int pos, boolean val)
    {
        if (val)
        {
            data |= (1 << pos);
        }
        else
        {
            data &= ~(1 << pos);
        }
        return data;
    }

    /**
     * For a Byte argument, %02x prints the unsigned value in two digits, so -1 becomes "ff" and 10
     * becomes "0a".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes){
             sb.append(String.format("%02x", b));
            }  return sb.toString();
    }
}
