/*
 * Adapts a Kotlin Function1 to OnEventSelectListener so the adapter's selectListener can be a
 * lambda; a null event throws before the function is invoked.
 */
package app.settings;

import app.audio.AudioEvent;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class SelectListenerAdapter implements AudioEventAdapter.OnEventSelectListener {
    public final Function1 function;

    public SelectListenerAdapter(Function1 function) {
        this.function = function;
    }

    @Override
    public void onEventSelected(AudioEvent event) {
        if (event == null) {
            Intrinsics.throwJavaNpe("event");
            throw null;
        }

        function.invoke(event);
    }
}
