package app.mapfiles;

/**
 * shared base of route and track records
 */
public abstract class BaseRecord {

    /**
     * Title shared by both record types; null until assigned.
     */
    public String title;

    public BaseRecord() {
        // the current time is read but not kept
        System.currentTimeMillis();
    }
}
