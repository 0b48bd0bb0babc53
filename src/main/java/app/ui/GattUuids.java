/*
 * Holds three constant UUIDs, each parsed from a fixed string once when the class is first
 * initialized, so every caller shares the same instances.
 */
package app.ui;

import java.util.UUID;

public class GattUuids {
    public final static UUID deviceNameCharacteristic = UUID.fromString("00002A00-0000-1000-8000-00805f9b34fb");
    public final static UUID statusCharacteristic = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");
    public final static UUID commandCharacteristic = UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb");
}
