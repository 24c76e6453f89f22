/*
 * Lists three view modes: overview, stats and full.
 */
package app.data;

public enum ViewMode {
    OVERVIEW,
    STATS,
    FULL
}
