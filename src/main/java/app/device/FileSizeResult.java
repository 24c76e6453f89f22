/*
 * Holds total and available byte counts for three storage locations, filled by StorageSizeTask. A
 * location that was null or whose stat failed keeps both its fields at 0, so a zero does not show
 * that the storage is full or absent.
 */
package app.device;

import app.util.StringUtils;

public class FileSizeResult {

    public long internalTotalBytes;
    public long internalAvailableBytes;

    public long externalTotalBytes;
    public long externalAvailableBytes;

    public long externalPublicTotalBytes;
    public long externalPublicAvailableBytes;

    @Override
    public String toString() {
        return StringUtils.newBuilder("FileSizeResult{internalTotal=").append(internalTotalBytes)
                .append(", internalAvailable=").append(internalAvailableBytes)
                .append(", externalTotal=").append(externalTotalBytes)
                .append(", externalAvailable=").append(externalAvailableBytes)
                .append(", externalPublicTotal=").append(externalPublicTotalBytes)
                .append(", externalPublicAvailable=").append(externalPublicAvailableBytes)
                .append('}')
                .toString();
    }

}
