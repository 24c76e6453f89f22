/*
 * Mutable record of the app version, flavor and device identity, printed field by field by
 * toString.
 */
package app.data;

import app.util.StringUtils;

public class MetaData {
    public int appVersion;
    public String flavor;

    public String deviceId;
    public String deviceType;

    @Override
    public String toString() {
        // String fields are quoted, and the version is appended as a bare number.
        return StringUtils.newBuilder("MetaData{appVer=").append(appVersion)
                .append(", flavor='").append(flavor).append('\'')
                .append(", deviceId='").append(deviceId).append('\'')
                .append(", deviceType='").append(deviceType).append('\'')
                .append('}').toString();
    }
}
