package app.data;

/**
 * Defines the per-profile settings for different sensors and their parameters.
 *
 */
public class SensorProfile implements Cloneable {

    /**
     * This is a plain data holder. A new field is persisted only after a matching put is added in
     * SensorProfiles.toJson.
     */
    public int id;
    public String name;

    /* sensor proximity filter for ANT+ */
    public byte antProximity;

    public boolean antHrmEnabled;
    public int antHrmDeviceNr;
    public boolean antCadEnabled;
    public int antCadDeviceNr;
    public boolean antSpdEnabled;
    public int antSpdDeviceNr;
    public boolean antSdmEnabled;
    public int antSdmDeviceNr;
    public boolean antSncEnabled;
    public int antSncDeviceNr;
    public int antSpdWheelCF;
    public boolean antEnvEnabled;
    public int antEnvDeviceNr;

    public boolean bleHrmEnabled;
    /**
     * BLE sensors are identified by a device string, while ANT+ sensors use an int device number.
     */
    public String bleHrmDevice;
    public boolean bleCadEnabled;
    public String bleCadDevice;
    public boolean bleSncEnabled;
    public String bleSncDevice;
    public int bleSpdWheelCF;

    public boolean gpsEnabled;
    public int gpsSampleInterval;
    public boolean pressureEnabled;

    public String geoTachoLayout;
    public String geoTachoItems;

    public SensorProfile() {
    }

    public void setId(final int id) {
        this.id = id;
    }

    public void setName(final String name) {
        this.name = name;
    }

    /** A copy with the same id, name and settings (all of them values or strings). */
    public SensorProfile copy() {
        try {
            return (SensorProfile) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
