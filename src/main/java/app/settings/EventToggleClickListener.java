/*
 * Row click handler created on each bind. It flips the captured event's enabled flag, syncs the
 * row checkbox to it, then notifies the adapter's selectListener.
 */
package app.settings;

import android.view.View;

import app.audio.AudioEvent;

public final class EventToggleClickListener implements View.OnClickListener {
    public final AudioEventAdapter adapter;
    public final AudioEvent event;
    public final AudioEventAdapter.AudioEventViewHolder holder;

    public EventToggleClickListener(AudioEventAdapter adapter, AudioEvent event, AudioEventAdapter.AudioEventViewHolder holder) {
        this.adapter = adapter;
        this.event = event;
        this.holder = holder;
    }

    @Override
    public final void onClick(View v) {
        // XOR with true inverts the flag in place, so the shared event object itself changes and
        // the adapter's list sees the new state.
        event.enabled ^= true;
        holder.toggleView.setChecked(event.enabled);
        adapter.selectListener.onEventSelected(event);
    }
}
