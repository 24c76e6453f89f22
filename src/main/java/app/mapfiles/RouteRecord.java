/*
 * Record type with no members of its own besides the inherited title.
 */
package app.mapfiles;

@SuppressWarnings("unused")
public class RouteRecord extends BaseRecord {
}
