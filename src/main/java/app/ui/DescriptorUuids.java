/*
 * Holds one constant UUID, parsed once when the class initializes.
 */
package app.ui;

import java.util.UUID;

public class DescriptorUuids {
    public final static UUID clientConfigDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
