/*
 * Holds fixed Bluetooth LE GATT identifiers: heart rate and speed/cadence service and measurement
 * characteristic UUIDs, a descriptor UUID, and a table from UUID strings to readable names that
 * the static block fills once. The two static methods map a device-type tag to the UUID string of
 * its characteristic or of its service, using the same tag rules, and log and return null for an
 * unknown tag.
 */
package app.bluetooth;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Information about bluetooth devices procuring and using GATT.
 */
public class BleDeviceTypes {
    /**
     * Keys are lowercase UUID strings, the form UUID.toString produces, so a lookup must use that
     * form; a key that is not present gives null.
     */
    public final static Map<String, String> SERVICE_NAMES = new HashMap<>();

    public final static UUID HR_SERVICE_UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    public final static UUID HRM_MEASUREMENT_UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");

    public final static UUID CSC_SERVICE_UUID = UUID.fromString("00001816-0000-1000-8000-00805f9b34fb");
    public final static UUID CSC_MEASUREMENT_UUID = UUID.fromString("00002a5b-0000-1000-8000-00805f9b34fb");

    public final static UUID DESCRIPTOR_MEASUREMENT_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    static {
        SERVICE_NAMES.put("0000180d-0000-1000-8000-00805f9b34fb", "Heart Rate Service");
        SERVICE_NAMES.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");
        SERVICE_NAMES.put("00001816-0000-1000-8000-00805f9b34fb", "Speed/Cadence Service");
        SERVICE_NAMES.put("00002a37-0000-1000-8000-00805f9b34fb", "Heart Rate Measurement");
        SERVICE_NAMES.put("00002a5b-0000-1000-8000-00805f9b34fb", "Speed/Cadence Measurement");
        SERVICE_NAMES.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");
    }

    /**
     * "HRM" selects the heart rate measurement, and "CAD" and "S_C" share the speed/cadence
     * measurement. The literal is the receiver of equals, so a null deviceType reaches the log and
     * the null return instead of throwing.
     */
    public static String getCharacteristicUuid(final String deviceType) {
        if ("HRM".equals(deviceType)) return "00002a37-0000-1000-8000-00805f9b34fb";
        else if ("CAD".equals(deviceType) || "S_C".equals(deviceType)) return "00002a5b-0000-1000-8000-00805f9b34fb";
        Log.e("example-GAt", "deviceType unknown: " + deviceType);
        return null;
    }

    /**
     * Same type mapping as getCharacteristicUuid, but returns the service holding that
     * characteristic. Unknown types give null.
     */
    public static String getServiceUuid(final String deviceType) {
        if ("HRM".equals(deviceType)) return "0000180d-0000-1000-8000-00805f9b34fb";
        else if ("CAD".equals(deviceType) || "S_C".equals(deviceType)) return "00001816-0000-1000-8000-00805f9b34fb";
        Log.e("example-GAt", "deviceType unknown: " + deviceType);
        return null;
    }
}
