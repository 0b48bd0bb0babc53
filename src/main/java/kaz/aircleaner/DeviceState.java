/*
 * Keeps one eagerly created, process-wide instance that records whether a device is active and
 * which of four models it is; active starts false and the model stays null until setModel is
 * called.
 */
package kaz.aircleaner;

public class DeviceState
{

    public enum DeviceModel {
        OLD_HBA_250,
        NEW_HBA_250,
        HBA_350,
        AG6
    }
    private static DeviceState instance = new DeviceState();
    private boolean active;
    private DeviceModel model;

    private DeviceState() {

    }

    public DeviceModel getModel() {
        return model;
    }

    public boolean isActive() {
        return active;
    }

    public void setModel(DeviceModel model) {
        this.model = model;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public static DeviceState getInstance() {
        return instance;
    }

}
