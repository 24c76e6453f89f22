package org.myworkouts;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes a small but well-formed mapsforge binary map file (format version 3): a header for a
 * bounding box and one empty sub-file, enough for mapsforge's reader to open it and report its
 * header fields. Made from synthetic values; it holds no map data.
 */
final class MapFileFixture {

    private MapFileFixture() {
    }

    static File write(File file, double minLat, double minLon, double maxLat, double maxLon, long date)
            throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(3);                                   // file format version
        h.writeLong(0);                                  // file size, patched below
        h.writeLong(date);                               // date of creation (ms)
        h.writeInt((int) (minLat * 1e6));                // bounding box in microdegrees
        h.writeInt((int) (minLon * 1e6));
        h.writeInt((int) (maxLat * 1e6));
        h.writeInt((int) (maxLon * 1e6));
        h.writeShort(256);                               // tile size
        byte[] projection = "Mercator".getBytes(StandardCharsets.UTF_8);
        h.writeByte(projection.length);                  // variable-length string length
        h.write(projection);
        h.writeByte(0);                                  // no optional fields
        h.writeShort(0);                                 // POI tags
        h.writeShort(0);                                 // way tags
        h.writeByte(1);                                  // one sub-file
        h.writeByte(10);                                 // base zoom
        h.writeByte(8);                                  // min zoom
        h.writeByte(12);                                 // max zoom
        int headerStart = 20 + 4;                        // magic + header size field
        long subFileStart = headerStart + header.size() + 16;
        long subFileSize = 64;
        h.writeLong(subFileStart);
        h.writeLong(subFileSize);
        byte[] body = header.toByteArray();
        long fileSize = headerStart + body.length + subFileSize;
        for (int i = 0; i < 8; i++) body[4 + i] = (byte) (fileSize >>> (56 - 8 * i));

        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.write("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII));
            out.writeInt(body.length);
            out.write(body);
            out.write(new byte[(int) subFileSize]);
        }
        return file;
    }
}
