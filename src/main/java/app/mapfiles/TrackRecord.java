/*
 * Record type with no members of its own besides the inherited title.
 */
package app.mapfiles;

public class TrackRecord extends BaseRecord {
}
