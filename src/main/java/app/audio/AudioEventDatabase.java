/*
 * Stores audio events in a SQLite table and turns rows back into AudioEvent objects. When the
 * database file is first created, the table is built and four default events are inserted. Version
 * upgrades and downgrades only check the database argument. Enum fields are written by name and
 * the enabled flag as the text "true" or "false", and queryEvents reverses both, so the readers
 * and writers must keep those formats in step.
 */
package app.audio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AudioEventDatabase extends SQLiteOpenHelper
{
    /**
     * Default rows for onCreate. Their id 0 is never written, so the table assigns ids.
     * Arrays.asList gives a fixed-size list.
     */
    public final List<AudioEvent> events;

    public AudioEventDatabase(Context ctxt)
    {
        // Version 1. Raising it would call onUpgrade, which leaves the existing rows as they are.
        super(ctxt, "AudioEvents_ALPHA.db", null, 1);
        events = Arrays.asList(

            new AudioEvent(0, VoiceTrigger.AFTER_TIME, 600000, VoiceSample.CURRENT_TIME, true),
            new AudioEvent(0, VoiceTrigger.AFTER_TIME, 600000, VoiceSample.AVERAGE_HEART_RATE, true),
            new AudioEvent(0, VoiceTrigger.ONCE_TIME, 900000, VoiceSample.DISTANCE, true),
            new AudioEvent(0, VoiceTrigger.ABOVE_MAX_HEART_RANGE, 120, SoundEffect.HIGH_PTICH, true)

        );
    }


    /**
     * Returns the stored events with the given output type, in ascending id order; with
     * only_enabled TRUE, only the enabled ones.
     */
    public List<AudioEvent> queryEvents(SQLiteDatabase db, EventOutputType event_type, Boolean only_enabled)
    {
        if (db == null)
        {
            throw new IllegalArgumentException("bad db");
        }
        if (event_type == null)
        {
            throw new IllegalArgumentException("bad eventOutputType");
        }

        // Only Boolean.TRUE filters. Null or FALSE returns both enabled and disabled events.
        boolean enabledOnly = Boolean.TRUE.equals(only_enabled);
        // The enabled filter compares against the text "true", matching how insertEvent and
        // updateEvent write the flag. The column is declared INTEGER, but SQLite keeps non-numeric
        // text as text.
        String selection = StringUtils.concat("output_type=?", enabledOnly ? " AND enabled=?" : "");
        String[] selectionArgs = enabledOnly
                ? new String[]{event_type.name(), String.valueOf(true)}
                : new String[]{event_type.name()};

        Cursor cursor = db.query(AudioEventTable.TABLE_NAME,
                                 new String[]{
                                         AudioEventTable._ID, AudioEventTable.COLUMN_NAME_TRIGGER, AudioEventTable.COLUMN_NAME_TRIGGER_VALUE,
                                         AudioEventTable.COLUMN_NAME_OUTPUT_TYPE, AudioEventTable.COLUMN_NAME_OUTPUT, AudioEventTable.COLUMN_NAME_ENABLED
                                     },
                                 selection,
                                 selectionArgs,
                                 null, null,
                                 AudioEventTable._ID + " ASC"
                                );

        List<AudioEvent> list = new ArrayList<>();
        // The cursor is closed in finally even when a row fails to parse.
        try
        {
        while(cursor.moveToNext())
        {
            int id = cursor.getInt(cursor.getColumnIndexOrThrow(AudioEventTable._ID));
            // valueOf throws for a name missing from the enum or for a null column, which aborts
            // the whole query instead of skipping the row.
            VoiceTrigger trigger = VoiceTrigger.valueOf(cursor.getString(
                    cursor.getColumnIndexOrThrow(AudioEventTable.COLUMN_NAME_TRIGGER)));
            int trigger_value = cursor.getInt(cursor.getColumnIndexOrThrow(AudioEventTable.COLUMN_NAME_TRIGGER_VALUE));
            EventOutputType output_type = EventOutputType.valueOf(cursor.getString(
                    cursor.getColumnIndexOrThrow(AudioEventTable.COLUMN_NAME_OUTPUT_TYPE)));
            String output = cursor.getString(
                    cursor.getColumnIndexOrThrow(AudioEventTable.COLUMN_NAME_OUTPUT));
            String enabledStr = cursor.getString(
                    cursor.getColumnIndexOrThrow(AudioEventTable.COLUMN_NAME_ENABLED));
            // A null enabled value is rejected. Any text other than "true", ignoring case, reads
            // as false.
            if (enabledStr == null)
                throw new NullPointerException();
            boolean enabled = Boolean.parseBoolean(enabledStr);

            // A null output column makes the constructor throw.
            AudioEvent event = new AudioEvent(id, trigger, trigger_value, output_type, output,
                                              enabled);
            list.add(event);
        }
        }
        finally
        {
            cursor.close();
        }
        return list;
    }

    /**
     * Writes every field except id, so the table assigns a new id and the event's own id is
     * ignored. Returns the new row id, or -1 when SQLite reports an error.
     */
    public long insertEvent(SQLiteDatabase db, AudioEvent event)
    {
        if (event == null)
        {
            throw new IllegalArgumentException("bad event");
        }

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put(AudioEventTable.COLUMN_NAME_TRIGGER, event.trigger.name());
        values.put(AudioEventTable.COLUMN_NAME_TRIGGER_VALUE, event.triggerValue);
        values.put(AudioEventTable.COLUMN_NAME_OUTPUT_TYPE, event.outputType.name());
        values.put(AudioEventTable.COLUMN_NAME_OUTPUT, event.output);
        values.put(AudioEventTable.COLUMN_NAME_ENABLED, String.valueOf(event.enabled));

        // Insert the new row, returning the primary key value of the new row
        return db.insert(AudioEventTable.TABLE_NAME, null, values);
    }

    /**
     * Matches on the event's id and returns the number of rows changed. That number is 0 when no
     * row has the id, for example an event still carrying id 0, since AUTOINCREMENT ids start at
     * 1.
     */
    public int updateEvent(SQLiteDatabase db, AudioEvent updated)
    {
        if (db == null)
        {
            throw new IllegalArgumentException("bad db");
        }
        if (updated == null)
        {
            throw new IllegalArgumentException("bad event");
        }

        int id = updated.id;
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put(AudioEventTable.COLUMN_NAME_TRIGGER, updated.trigger.name());
        values.put(AudioEventTable.COLUMN_NAME_TRIGGER_VALUE, updated.triggerValue);
        values.put(AudioEventTable.COLUMN_NAME_OUTPUT_TYPE, updated.outputType.name());
        values.put(AudioEventTable.COLUMN_NAME_OUTPUT, updated.output);
        values.put(AudioEventTable.COLUMN_NAME_ENABLED, String.valueOf(updated.enabled));

        return db.update(AudioEventTable.TABLE_NAME, values,
                         AudioEventTable._ID + " = ?",
                         new String[]{String.valueOf(id)});
    }

    //region OVERRIDDEN SUPERCLASS METHODS
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        if (db == null)
        {
            throw new IllegalArgumentException("bad db");
        }

        // SQLiteOpenHelper calls this only when the file is first created. The defaults go in list
        // order, so they get ids 1 to 4.
        db.execSQL(AudioEventTable.SQL_CREATE);
        for (AudioEvent event : events)
        {
            insertEvent(db, event);
        }
    }

    /**
     * Overriding this stops SQLiteOpenHelper's default from throwing on a version downgrade. The
     * table and rows are kept.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if (db == null)
        {
            throw new IllegalArgumentException("bad db");
        }
    }

    /**
     * Upgrades leave the schema and the rows untouched.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if (db == null)
        {
            throw new IllegalArgumentException("bad db");
        }
    }
    //endregion


    private static abstract class AudioEventTable
    {
        public static final String TABLE_NAME = "audio_event";
        public static final String _ID = "id";
        public static final String COLUMN_NAME_TRIGGER = "trigger";
        public static final String COLUMN_NAME_TRIGGER_VALUE = "trigger_value";
        public static final String COLUMN_NAME_OUTPUT_TYPE = "output_type";
        public static final String COLUMN_NAME_OUTPUT = "output";
        public static final String COLUMN_NAME_ENABLED = "enabled";

        /**
         * Used only by onCreate. With AUTOINCREMENT, ids of deleted rows are not reused.
         */
        public static final String SQL_CREATE =
            "CREATE TABLE " + TABLE_NAME + " (" +
            _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            COLUMN_NAME_TRIGGER + " TEXT," +
            COLUMN_NAME_TRIGGER_VALUE + " INTEGER," +
            COLUMN_NAME_OUTPUT_TYPE + " TEXT," +
            COLUMN_NAME_OUTPUT + " TEXT," +
            COLUMN_NAME_ENABLED + " INTEGER" +
            ")";

        private AudioEventTable() {
            // Disallow instantiation
        }
    }
}
