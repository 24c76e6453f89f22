/*
 * Holds up to three storage directories, any of which may be null. toArray returns them in the
 * fixed order external public, external private, internal private, with nulls kept.
 */
package app.device;

import java.io.File;

import app.util.StringUtils;

public class StorageDirs {

    public File internalPrivate;
    public File externalPrivate;
    public File externalPublic;

    public File[] toArray() {
        return new File[]{externalPublic, externalPrivate, internalPrivate};
    }

    @Override
    public String toString() {
        return StringUtils.newBuilder("StorageDirs{internalPrivate=").append(internalPrivate)
                .append(", externalPrivate=").append(externalPrivate)
                .append(", externalPublic=").append(externalPublic)
                .append('}')
                .toString();
    }
}
