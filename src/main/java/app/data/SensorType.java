/*
 * Seven sensor kinds, declared in a fixed order.
 */
package app.data;

public enum SensorType {
    HRM, CAD,
    S_C,
    ENV,
    SPD,
    SDM,
    WGT
}
