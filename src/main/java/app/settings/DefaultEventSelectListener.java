/*
 * No-op select listener used as AudioEventAdapter's initial selectListener; it only throws on a
 * null event.
 */
package app.settings;

import app.audio.AudioEvent;

import kotlin.jvm.internal.Intrinsics;

public final class DefaultEventSelectListener implements AudioEventAdapter.OnEventSelectListener {
    @Override
    public void onEventSelected(AudioEvent event) {
        if (event == null) {
            Intrinsics.throwJavaNpe("event");
            throw null;
        }
    }
}
