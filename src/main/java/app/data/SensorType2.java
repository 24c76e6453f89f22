package app.data;

/**
 * Enumerates different sensor types.
 *
 */
public enum SensorType2 {

    /** Heart rate sensor / Heart rate monitor */
    HRM,
    /** Cadence sensor */
    CAD,
    /** Environmental sensor */
    ENV,
    /** Pressure sensor */
    PRESSURE,
    SDM_SPEED,
    WGT, ALTITUDE, BIKE_SPEED, LINEAR_ACC;

    /**
     * This is an exact, case-sensitive match on constant names. An unknown or null name gives null
     * instead of throwing like valueOf.
     */
    public static SensorType2 fromName(String name) {
        SensorType2[] types = SensorType2.values();
        for (SensorType2 type : types) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
