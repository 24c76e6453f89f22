/*
 * Lists raw sound resources with a stream type and an optional Uri. The shorter constructors
 * default the stream type to 0 and the Uri to null, and FROM_NOTIFICATIONS has resource id 0.
 */
package app.audio;

import android.net.Uri;

import org.myworkouts.R;

public enum SoundResource
{
    BEEP(R.raw.beep), BLING(R.raw.bling), LOST(R.raw.lost),
    LOW_PITCH(R.raw.low_pitch, 2),
    HIGH_PITCH(R.raw.high_pitch, 2),
    FROM_NOTIFICATIONS(0);

    public final int resId;
    public int streamType;
    public Uri uri;


    SoundResource(int resId) {
        this(resId, 0, null);
    }
    SoundResource(int resId, int streamType) {
        this(resId, streamType, null);
    }
    SoundResource(int resId, int streamType, Uri uri) {
        this.resId = resId;
        this.streamType = streamType;
        this.uri = uri;
    }

    @Override
    public String toString() {
        return name() + " + " + uri;
    }
}
