/*
 * No-op change listener used as AudioEventAdapter's initial changeListener; it only throws on a
 * null event.
 */
package app.settings;

import app.audio.AudioEvent;

import kotlin.jvm.internal.Intrinsics;

public final class DefaultEventChangeListener implements AudioEventAdapter.OnEventChangeListener {
    @Override
    public void onEventChanged(AudioEvent event) {
        if (event == null) {
            Intrinsics.throwJavaNpe("event");
            throw null;
        }
    }
}
