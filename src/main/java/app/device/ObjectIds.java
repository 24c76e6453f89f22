/*
 * Generates 24-character lowercase alphanumeric IDs from an 8-hex-digit seconds timestamp, a
 * 12-character machine ID and a 4-hex-digit random counter. setMachineId is expected to run first;
 * otherwise nextId installs a random machine ID and logs a warning. All shared static state is
 * changed inside the class lock, and within one second nextId does not reuse a counter, throwing
 * after 1000 failed draws instead.
 */
package app.device;

import android.util.Log;


import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

public class ObjectIds {

    public static String machineId;
    public static long lastTimeSeconds;
    /**
     * Counters handed out during lastTimeSeconds; cleared once a new second starts.
     */
    public static final Set<Integer> usedCounters = new HashSet<>();
    /**
     * Shared across calls, so it is only written inside the class lock.
     */
    public static final StringBuilder buffer = new StringBuilder(24);
    public static final Random random = new Random(System.nanoTime());
    public static final Pattern objectIdPattern = Pattern.compile("^[a-zA-Z0-9]{24}$");
    public static final Pattern machineIdPattern = Pattern.compile("^[a-z0-9]{12}$", Pattern.CASE_INSENSITIVE);

    public static String nextId() {

        // 8 hex (seconds) + 12 machine id + 4 hex (random counter)
        long ct = System.currentTimeMillis();
        StringBuilder result = new StringBuilder();

        boolean genuineRandom = true;
        synchronized (ObjectIds.class) {
            if (machineId == null) {
                Log.w("mwo-Oid", "ObjectId not initialized w/ machineId");
                setMachineId(RandomIds.appendRandomChars(RandomIds.HEX_DIGITS, 12, null).toString());
            }

            // Keeps the low 32 bits of the Unix second to fit 8 hex digits, e.g. 1700000000
            // formats as 6553f100.
            long ctSeconds = ((ct / 1000) & 0xffffffffL);
            if (ctSeconds != lastTimeSeconds) {
                if (lastTimeSeconds != 0) {
                    // reset colliding/usedCounter(s)
                    usedCounters.clear();
                }
                lastTimeSeconds = ctSeconds;
            } else {
                // A repeated second can collide, so the loop below must skip counters already in
                // usedCounters.
                genuineRandom = false;
            }
            buffer.setLength(0);
            buffer.append(String.format("%08x", ctSeconds));
            buffer.append(machineId);

            // no guarantee to find free counter
            for (int tries = 0; ; ) {
                // The more IDs are made within one second, the fewer free counters remain, so
                // draws are capped.
                if (++tries > 1000)
                    throw new IllegalStateException("lottery!");
                Integer nextCounter = random.nextInt(0x10000);
                if (!genuineRandom && usedCounters.contains(nextCounter))
                    continue;
                buffer.append(String.format("%04x", nextCounter));
                usedCounters.add(nextCounter);
                break;
            }
            String mongoObjectId = buffer.toString();
            result.append(mongoObjectId);
        }
        return result.toString();
    }

    /**
     * Keeps the first 12 characters lowercased, e.g. "0123456789ABCDEF" becomes "0123456789ab";
     * fewer than 12 characters or a prefix with other symbols throws.
     */
    static synchronized public void setMachineId(String androidId) {

        if (androidId == null || androidId.length() < 12)
            throw new IllegalArgumentException("androidId too short");

        // take first 12 positions
        String newMachineId = androidId.substring(0, 12).toLowerCase();

        if (!machineIdPattern.matcher(newMachineId).matches())
            throw new IllegalArgumentException("androidId invalid; machineId=" + newMachineId + " androidId=" + androidId);
        machineId = newMachineId;
    }

    static synchronized public boolean isInitialized() {
        return machineId != null;
    }

    /**
     * Checks shape only, so uppercase letters pass though nextId never produces them.
     */
    public static boolean isValidId(String id) {
        return id != null && id.length() == 24 && objectIdPattern.matcher(id).matches();
    }
}
