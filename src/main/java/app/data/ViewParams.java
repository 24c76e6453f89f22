/*
 * Derives the visible time span and the tick layout of a time view from the current time, the view
 * width and the tile settings. update first settles viewDuration. When animated with a START
 * anchor at zoom 1, it snaps viewDuration to the smallest DurationTable entry covering
 * currentTime, growing that shared table if needed. With an END anchor it moves startTime so the
 * view ends at currentTime. It then computes tileStep, compact and pixelsPerMs from the result.
 */
package app.data;

import java.util.List;

/**
 * Holds all parts to calculate the current view timeline.
 */
public class ViewParams {

    public long tileSpan;
    public int tileStep;
    public float pixelsPerMs;
    public int viewWidth;
    public int pixelsPerTile;

    public long viewDuration;
    public long startTime;

    public enum Anchor {
        START, MIDDLE, END
    }

    public long currentTime;
    public float zoomFactor = 1f;
    public boolean animated;
    public Anchor anchor = Anchor.START;

    public float compact;

    public void update() {
        // A zero viewDuration is seeded from currentTime, so the first call spans everything
        // elapsed so far.
        if (viewDuration == 0) {
            viewDuration = currentTime;
        }
        if (animated) {
            if (anchor == Anchor.START && zoomFactor == 1f) {
                List<DurationTable.Duration> durItems = DurationTable.DURATION_LIST;

                long duration = this.currentTime;
                boolean found = false;
                DurationTable.Duration found_item = null;

                for (DurationTable.Duration item : durItems) {
                    if (duration <= item.millis) {
                        found_item = item;
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    // extend the table in steps of 15 minutes until the duration fits
                    found_item = durItems.get(durItems.size() - 1);
                    while (true) {
                        found_item = new DurationTable.Duration(found_item.minutes + 15);
                        // This appends to the static DURATION_LIST, so the added entries persist
                        // for all later calls and all instances.
                        DurationTable.DURATION_LIST.add(found_item);
                        if (duration <= found_item.millis) {
                            break;
                        }
                    }
                }
                duration = found_item.millis;

                if (this.viewDuration != duration) {
                    this.viewDuration = duration;
                }
            }
            else if (anchor == Anchor.END) {
                // With currentTime 600000 and viewDuration 300000, startTime becomes 300000; a
                // view longer than the elapsed time pins startTime to 0.
                startTime = this.currentTime > viewDuration ? this.currentTime - this.viewDuration : 0;
            }
        }

        // For example, viewWidth 1000 and pixelsPerTile 50 give 20 dashes, and viewDuration
        // 3600000 with tileSpan 60000 gives 60 marks, so tileStep = ceil(60/20) = 3; pixelsPerTile
        // and tileSpan must be nonzero.
        int dashesCount = (int) (viewWidth / pixelsPerTile);
        int scaleCount = (int) Math.ceil(viewDuration / (double) tileSpan);
        tileStep = (int) Math.ceil(scaleCount / (double) dashesCount);
        // A scaleCount of 0, as when viewDuration is 0, gives tileStep 0, which is raised to 1 so
        // the division below cannot divide by zero.
        if (tileStep == 0) {
            tileStep = 1;
        }

        // flag compact labels depending on the space available per label
        int scaleCountChange = scaleCount / tileStep;
        float avgPixelsPerLabel = (float) viewWidth / scaleCountChange;
        compact = avgPixelsPerLabel > 4f ? 1f : 0f;

        pixelsPerMs = (float) viewWidth / viewDuration;
    }

    @Override
    public String toString() {
        return "viewParams{" +
                "anchor=" + anchor +
                ", zoomFactor=" + zoomFactor +
                ", startTime=" + startTime +
                ", duration=" + currentTime +
                ", viewDuration=" + viewDuration +
                '}';
    }
}
