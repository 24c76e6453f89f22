/*
 * Click handler for a row of an audio-event adapter that passes the clicked event to one of the
 * adapter's listeners.
 */
package unnamed;

import android.view.View;

import app.audio.AudioEvent;
import app.settings.AudioEventAdapter;

public final class ItemToggleListener implements View.OnClickListener {

    public final int mode;
    public final Object owner;
    public final Object item;

    public ItemToggleListener(int mode, final Object owner, final Object item) {
        this.mode = mode;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            // Mode 0 hands the event, unchanged, to the change listener.
            case 0:
                ((AudioEventAdapter) owner).changeListener.onEventChanged(((AudioEvent) item));
                break;
            case 1:
                ((AudioEvent) item).enabled = !((AudioEvent) item).enabled;
                ((AudioEventAdapter) owner).selectListener.onEventSelected(((AudioEvent) item));
                break;
            default:
                throw new NullPointerException();
        }
    }

}
