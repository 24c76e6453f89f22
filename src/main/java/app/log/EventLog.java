package app.log;

import java.util.LinkedList;

/**
 * Keeps at most 100 entries, newest first; the oldest is dropped before each insert.
 */
public class EventLog {

    public static final EventLog DEFAULT = new EventLog();

    public final LinkedList<LogEntry> entries = new LinkedList<>();

    public synchronized void log(Level level,
                                 String message) {
        if (entries.size() >= 100)
            entries.removeLast();
        entries.addFirst(new LogEntry(level, message));
    }

    /** A snapshot of the entries, newest first. */
    public synchronized LogEntry[] getAllItems() {
        return entries.toArray(new LogEntry[0]);
    }

    /** The newest entry's time, 0 while the log is empty. */
    public synchronized long getLastTimestamp() {
        return entries.isEmpty() ? 0 : entries.getFirst().timeMillis;
    }

    public enum Level {
        INFO, WARN, ERROR;
    }
}
