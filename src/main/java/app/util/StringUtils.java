/*
 * Stateless static helpers that join values through StringBuilder or the + operator, some of which
 * pass the result on to Android Log or java.util.logging. readCoordinate and scaleAndOffset do
 * coordinate and offset arithmetic instead.
 */
package app.util;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.logging.Logger;

import org.mapsforge.core.util.LatLongUtils;
import org.mapsforge.map.reader.ReadBuffer;
import org.xmlpull.v1.XmlPullParser;

/**
 * Small static helpers for building strings and logging.
 */
public class StringUtils {

    /**
     * Adds a signed microdegree delta read from the buffer to the parent coordinate. For example,
     * parent 10.0 with a read value of 500000 gives 10.5.
     */
    public static double readCoordinate(ReadBuffer readBuffer, double parent) {
        return parent + LatLongUtils.microdegreesToDegrees(readBuffer.readSignedInt());
    }

    /**
     * Computes base_offset + scaleCount * (offset - scale). For scale 2, offset 5, scaleCount 3
     * and base_offset 1, the result is 1 + 3 * 3 = 10.
     */
    public static float scaleAndOffset(float scale, float offset, float scaleCount, float base_offset) {
        return base_offset + scaleCount * (offset - scale);
    }

    public static String appendTwo(StringBuilder stringBuilder, String a, String b) {
        stringBuilder.append(a);
        stringBuilder.append(b);
        return stringBuilder.toString();
    }

    public static String appendWithPosition(XmlPullParser parser, StringBuilder stringBuilder, String description) {
        stringBuilder.append(parser.getPositionDescription());
        stringBuilder.append(description);
        return stringBuilder.toString();
    }

    public static StringBuilder newBuilder(String start) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(start);
        return stringBuilder;
    }

    /**
     * The int is appended as decimal digits between the two strings, so ("a", 7, "b") yields a
     * builder holding "a7b".
     */
    public static StringBuilder buildMessage(String format, int args, String message) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(format);
        stringBuilder.append(args);
        stringBuilder.append(message);
        return stringBuilder;
    }

    public static void logWarning(String append, int values, Logger log) {
        log.warning(append + values);
    }

    public static void logWarnException(String append, Exception stringBuilder, String TAG) {
        Log.w(TAG, append + stringBuilder);
    }

    /**
     * The first exception is only turned into text inside the message. The last one is passed to
     * Log.e, so its stack trace is logged.
     */
    public static void logErrorException(String message, Exception e, String TAG, Exception ex) {
        Log.e(TAG, message + e, ex);
    }

    public static void appendAndLogError(StringBuilder stringBuilder, char a, String b, String TAG) {
        stringBuilder.append(a);
        stringBuilder.append(b);
        Log.e(TAG, stringBuilder.toString());
    }

    /**
     * String.valueOf turns a null input into "null", so lengthWithOffset(null, 2) returns 6 rather
     * than throwing.
     */
    public static int lengthWithOffset(String input, int offset) {
        return String.valueOf(input).length() + offset;
    }

    /**
     * The capacity only presizes the builder, so a longer result still grows it, and null
     * arguments appear as "null".
     */
    public static String concatWithCapacity(int capacity, String a, String b, String c) {
        return new StringBuilder(capacity).append(a).append(b).append(c).toString();
    }

    public static String appendViewInfo(RecyclerView recyclerView, StringBuilder stringBuilder) {
        stringBuilder.append(recyclerView);
        return stringBuilder.toString();
    }

    public static String concatInt(String a, int b) {
        return a + b;
    }

    public static String concatLong(String a, long b) {
        return a + b;
    }

    public static String concatFragment(String a, Fragment b, String c) {
        return a + b + c;
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String concatThree(String a, String b, String c) {
        return a + b + c;
    }
}
