package app.bluetooth;

import androidx.annotation.NonNull;

import java.util.regex.Pattern;

/**
 * Equality and hashCode use the address only; the name is for display and for the tab form.
 */
public class BleDevice {

    public static final Pattern MAC_PATTERN = Pattern.compile(
            "^[0-9a-f]{2}:[0-9a-f]{2}:[0-9a-f]{2}:[0-9a-f]{2}:[0-9a-f]{2}:[0-9a-f]{2}$",
            Pattern.CASE_INSENSITIVE);

    /**
     * Null address and name; its tab form is the text "null<TAB>null".
     */
    public static final BleDevice EMPTY = new BleDevice(null, null);

    public final String address;
    public final String name;

    /**
     * @param address the device address
     * @param name the device name
     */
    public BleDevice(String address, String name) {
        this.address = address;
        this.name = name;
    }

    /**
     * @return BleDevice constructed from a tab-separated String of the form
     * "address (TAB) name" or an empty BleDevice object
     * if 'data' is not a valid address/name String.
     */
    public static BleDevice parse(String data) {
        // "---" counts as no device, the same as null or blank input.
        if (data == null || data.trim().length() == 0 || "---".equals(data))
            return BleDevice.EMPTY;

        // "AA:BB:CC:DD:EE:FF<TAB>HRM" gives both fields; one field gives an empty name; three or
        // more give EMPTY.
        String[] infos = data.split("\\t");
        if (infos.length == 2)
            return new BleDevice(infos[0], infos[1]);
        if (infos.length == 1)
            return new BleDevice(infos[0], "");
        return BleDevice.EMPTY;
    }

    /**
     * Form stored in preferences and read back by parse; a null name becomes the text "null".
     */
    public String toTabString() {
        return address + '\t' + name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BleDevice bleDevice = (BleDevice) o;

        // Two null addresses count as equal.
        return !(address != null ? !address.equals(bleDevice.address) : bleDevice.address != null);
    }

    @Override
    public int hashCode() {
        return address != null ? address.hashCode() : 0;
    }

    @NonNull
    @Override
    public String toString() {
        return "BleDevice{" +
                "address='" + address + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
