/*
 * Map overlay that draws one crosshair marker at a given position, with one of two icons depending
 * on whether the position counts as good. updatePosition creates each icon bitmap the first time
 * it is needed, takes a reference on it, then creates or moves the marker and asks for a redraw.
 * draw hands off to the marker, and onDestroy releases the marker and the bitmap references held
 * here.
 */
package app.mapsforge;

import android.app.Activity;

import app.util.StringUtils;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.myworkouts.R;

public class CrosshairLayer extends Layer {
    public final Activity activity;
    public CrosshairLayer(Activity activity) {
        this.activity = activity;
    }

    /**
     * Null until the first updatePosition call; draw and onDestroy skip it while null.
     */
    public Marker marker;
    public Bitmap goodBitmap;
    public Bitmap badBitmap;

    @Override
    public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        try {
            if (marker != null) {
                marker.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
            }
        } catch (Exception e) {
            StringUtils.logErrorException("draw failed with e=", e, "app-ALO", e);
        }
    }

    @Override
    public void onDestroy() {
        if (marker != null) {
            marker.setBitmap(null); // the bitmaps are destroyed separately!
            marker.onDestroy();
        }
        // The isDestroyed checks skip a bitmap that is already released, and a null bitmap means
        // that icon was never needed.
        if (badBitmap != null && !badBitmap.isDestroyed()) {
            badBitmap.decrementRefCount();
        }
        if (goodBitmap != null && !goodBitmap.isDestroyed()) {
            goodBitmap.decrementRefCount();
        }
    }

    public void updatePosition(LatLong latLong, boolean goodPosition) {
        Bitmap bitmapToUse;
        if (goodPosition) {
            if (goodBitmap == null) {
                goodBitmap = AndroidGraphicFactory.convertToBitmap(activity.getDrawable(R.drawable.ic_crosshair_good));
                goodBitmap.incrementRefCount();
            }
            bitmapToUse = goodBitmap;
        } else {
            if (badBitmap == null) {
                badBitmap = AndroidGraphicFactory.convertToBitmap(activity.getDrawable(R.drawable.ic_crosshair_bad));
                badBitmap.incrementRefCount(); // I have to increment its refcount myself!!
            }
            bitmapToUse = badBitmap;
        }
        if (marker == null) {
            marker = new Marker(latLong, bitmapToUse, 0, 0);
            // Passes on this layer's displayModel, which the layer receives when it is added to a
            // map's layer list.
            marker.setDisplayModel(displayModel);
            requestRedraw();
        } else {
            marker.setBitmap(bitmapToUse);
            marker.setLatLong(latLong);
            requestRedraw();
        }
    }

}
