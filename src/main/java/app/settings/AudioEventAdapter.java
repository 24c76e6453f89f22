/*
 * Binds a list of AudioEvent objects to RecyclerView rows. Each row shows a title, a quoted
 * preview, a checkbox and an edit icon. onCreateViewHolder inflates the row layout and caches its
 * views in AudioEventViewHolder. onBindViewHolder fills those views from the event at the given
 * position and wires fresh click listeners that capture that event. The events list, the two
 * listener fields and the enabled flag are shared mutable state that is read at bind time, so
 * changes to them show only when rows are bound again.
 */
package app.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.audio.AudioEvent;
import app.audio.EventOutputType;
import app.audio.SoundEffect;
import app.audio.VoiceMessages;
import app.audio.VoiceSample;

import kotlin.text.StringsKt;

import kotlin.jvm.internal.Intrinsics;

import java.util.EnumMap;
import java.util.List;

import org.myworkouts.R;

import unnamed.ItemToggleListener;

public final class AudioEventAdapter extends RecyclerView.Adapter {

    public interface OnEventSelectListener {
        void onEventSelected(AudioEvent event);
    }

    public interface OnEventChangeListener {
        void onEventChanged(AudioEvent event);
    }

    /**
     * Used for resource lookups and to build the voice preview text; row views are inflated from
     * the parent's context instead.
     */
    public final Context context;
    /**
     * Row count and contents come straight from this list, which is read on every bind, so
     * replacing or mutating it needs a matching RecyclerView notify call before rows refresh.
     */
    public List<AudioEvent> events;

    /**
     * Both listeners start as no-op defaults, so an adapter whose listeners were never set still
     * handles clicks without extra checks.
     */
    public OnEventSelectListener selectListener;
    public OnEventChangeListener changeListener;

    /**
     * When false, rows are still shown, but their controls and the row click are disabled and the
     * text and edit icon are drawn at 0.7 alpha.
     */
    public boolean enabled;

    public AudioEventAdapter(Context context, List<AudioEvent> events) {
        this.context = context;
        this.events = events;
        this.selectListener = new DefaultEventSelectListener();
        this.changeListener = new DefaultEventChangeListener();
        this.enabled = true;
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AudioEventViewHolder h = (AudioEventViewHolder) holder;
        if (h == null) {
            Intrinsics.throwJavaNpe("holder");
            throw null;
        }

        AudioEvent event = events.get(position);

        // output is looked up with VoiceSample.valueOf here and with SoundEffect.valueOf in the
        // other branch, so it must name an entry of the type that matches outputType.
        if (event.outputType == EventOutputType.VOICE) {
            VoiceSample voiceSample = VoiceSample.valueOf(event.output);

            // Each metric the sample declares is mapped to its own defaultValue, and this map is
            // what buildVoiceText receives to produce the preview.
            EnumMap<VoiceSample.VoiceMetric, Object> data = new EnumMap(VoiceSample.VoiceMetric.class);

            for (VoiceSample.VoiceMetric metric : voiceSample.metrics) {
                data.put(metric, metric.defaultValue);
            }

            // Three parts joined by single spaces: the sample's display name, the trigger's title,
            // and the trigger value formatted by the trigger's parameter.
            String title = context.getResources().getString(voiceSample.displayResId) + " " +
                    getResourceString(context, event.trigger.titleResId) + " " +
                    event.trigger.parameter.format(context, event.triggerValue);

            h.titleView.setText(title);
            h.previewView.setText("\"" + VoiceMessages.buildVoiceText(context, voiceSample, data) + "\"");

        } else {
            // The trigger's summary string serves as a template in which the token %value is
            // replaced case-sensitively by the value plus a literal bpm suffix; for example,
            // 'above %value' with triggerValue 150 gives 'above 150 bpm', which the step below
            // turns into 'Above 150 bpm'.
            String triggerLabel = getResourceString(context, event.trigger.summaryResId);
            String value = String.valueOf(event.triggerValue) + " bpm";

            String label = StringsKt.replace(triggerLabel, "%value", value, false);

            // Only a lowercase first letter is raised, and the length check keeps an empty summary
            // from failing in charAt.
            if (label.length() > 0 && Character.isLowerCase(label.charAt(0))) {
                String firstChar = label.substring(0, 1);
                Intrinsics.checkNotNullExpressionValue(firstChar, "(this as java.lang.Strin…ing(startIndex, endIndex)");
                String upperCase = firstChar.toUpperCase();
                Intrinsics.checkNotNullExpressionValue(upperCase, "(this as java.lang.String).toUpperCase()");

                String theRest = label.substring(1);
                Intrinsics.checkNotNullExpressionValue(theRest, "(this as java.lang.String).substring(startIndex)");

                label = upperCase + theRest;
            }

            h.titleView.setText(label);
            String sound = getResourceString(context, SoundEffect.valueOf(event.output).displayResId);
            h.previewView.setText("\"" + sound + "\" sound");
        }

        // Holders are recycled, so the checked state and all three listeners are reset on every
        // bind to point at this position's event rather than at a previous one.
        h.toggleView.setChecked(event.enabled);
        h.editView.setOnClickListener(new ItemToggleListener(0, this, event));
        h.toggleView.setOnClickListener(new ItemToggleListener(1, this, event));
        // Tapping the row itself flips the event's enabled flag through EventToggleClickListener.
        h.itemView.setOnClickListener(new EventToggleClickListener(this, event, h));

        // The toggle is disabled but not dimmed; only the title, preview and edit icon change
        // alpha.
        h.editView.setEnabled(enabled);
        h.toggleView.setEnabled(enabled);
        h.titleView.setAlpha(enabled ? 1F : 0.7F);
        h.previewView.setAlpha(enabled ? 1F : 0.7F);
        h.editView.setAlpha(enabled ? 1F : 0.7F);
        h.itemView.setEnabled(enabled);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (parent == null) {
            Intrinsics.throwJavaNpe("parent");
            throw null;
        }

        // attachToRoot is false because RecyclerView attaches the row itself, while passing the
        // parent still gives the inflated root its layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_audio_event_item, parent, false);
        Intrinsics.checkNotNullExpressionValue(v, "LayoutInflater.from(pare…vent_item, parent, false)");
        return new AudioEventViewHolder(v);
    }

    public final String getResourceString(Context c, int id) {
        String string = c.getResources().getString(id);
        Intrinsics.checkNotNullExpressionValue(string, "c.resources.getString(id)");
        return string;
    }

    /**
     * Looks up the four row views once per inflated row; a missing id fails the null check and a
     * view of another type fails the cast, both at creation time.
     */
    public static final class AudioEventViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final TextView titleView;
        public final TextView previewView;
        public final CheckBox toggleView;
        public final ImageView editView;

        public AudioEventViewHolder(View v) {
            super(v);
            itemView = v;
            View title = itemView.findViewById(R.id.title);
            Intrinsics.checkNotNullExpressionValue(title, "v.findViewById(R.id.title)");
            titleView = (TextView) title;
            View preview = itemView.findViewById(R.id.preview);
            Intrinsics.checkNotNullExpressionValue(preview, "v.findViewById(R.id.preview)");
            previewView = (TextView) preview;
            View toggle = itemView.findViewById(R.id.toggle);
            Intrinsics.checkNotNullExpressionValue(toggle, "v.findViewById(R.id.toggle)");
            toggleView = (CheckBox) toggle;
            View edit = itemView.findViewById(R.id.edit);
            Intrinsics.checkNotNullExpressionValue(edit, "v.findViewById(R.id.edit)");
            editView = (ImageView) edit;
        }
    }
}
