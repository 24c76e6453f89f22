/*
 * One immutable log record stamped with the wall-clock time when it is built. toString gives
 * level, local time of day to the millisecond and message, e.g. "WARN 14:03:07.215 disk full".
 */
package app.log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogEntry {

    public final EventLog.Level level;
    public final String message;
    public final long timeMillis;

    public LogEntry(EventLog.Level level, String message) {
        this.level = level;
        this.message = message;
        this.timeMillis = System.currentTimeMillis();
    }

    @Override
    public String toString(){
        String date = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(timeMillis));
        return level.name() + " " + date + " " + message;
    }
}
