package app.mapfiles;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Database of map downloads and their destination files.
 */
public class DownloadDatabase
{
    /** Context needed to access DB. */
    public final Context context;

    /** DB Handle. */
    public SQLiteDatabase database;

    /** DB column names. */
    public static final String[] columns = {
            "DEST_FILE",
    };


    /**
     * Ctor.
     */
    public DownloadDatabase(Context i_context)
    {
        super();
        // ctor

        this.context = i_context;
    }


    /**
     * Gets the destination file of a download, or null if not found or on error.
     */
    public String getDestFile(long id)
    {
        // query DB
        Cursor c = null;
        // open() must have been called first. Any error, including a missing handle, is logged and
        // yields null.
        try
        {
            // get file name
            c = database.query(
                    "Download", columns,
                    "_ID=?",
                    new String[] { String.valueOf(id) },
                    null, null,
                    null, null
            );

            // null?
            if (c!=null && c.moveToNext())
            {
                // Column 0 is DEST_FILE. _ID is the primary key, so at most one row matches.
                return c.getString(0);
            }
            else
            {
                // not found
                return null;
            }
        }
        catch (Exception e)
        {
            // log
            Log.w("mapsapp-MFDD", "getDestFile failed with e="+e, e);
        }
        finally
        {
            // close
            if (c!=null) try {c.close();} catch (Exception ignore) {}
        }

        // failed
        return null;
    }


    /**
     * Inserts one download.
     */
    public void insertDownload(long id, String destFile)
    {
        final ContentValues val = new ContentValues();

        // _ID is INTEGER PRIMARY KEY. SQLiteDatabase.insert reports a duplicate ID by returning -1
        // rather than throwing.
        val.put("_ID", id);
        val.put("DEST_FILE", destFile);
        // CREATED is stored in whole seconds. For example, 1700000000123 ms becomes 1700000000.
        val.put("CREATED", System.currentTimeMillis()/1000);
        database.insert("Download", "null", val);
    }


    /**
     * Allocate DB connection. If the database file does not exist, it is created together
     * with its table.
     *
     * @return DownloadDatabase with DB handle.
     */
    public DownloadDatabase open()
    {
        boolean newDatabase = false;

        // The check must run before openOrCreateDatabase, which creates the file. The table is
        // created only when the file was new.
        if (!context.getDatabasePath("mapsfile-download.db").exists())
        {
            // create
            newDatabase = true;
        }

        // open/create
        database = context.openOrCreateDatabase("mapsfile-download.db", Context.MODE_PRIVATE, null);

        if (newDatabase)
        {
            database.execSQL("CREATE TABLE Download (_ID INTEGER PRIMARY KEY, DEST_FILE TEXT, CREATED INTEGER );");
        }

        return this;
    }
}
