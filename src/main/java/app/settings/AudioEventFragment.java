/*
 * Builds the editing form for one audio event. It filters the triggers and lists the outputs for
 * the event's output type, and fills two spinners whose positions index the triggers and outputs
 * lists. When editing, it preselects the stored values. On save it writes the chosen values
 * through AudioEventDatabase and then finishes the activity.
 */
package app.settings;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import app.audio.AudioEvent;
import app.audio.AudioEventDatabase;
import app.audio.EventOutputType;
import app.audio.SoundEffect;
import app.audio.VoiceSample;
import app.audio.VoiceTrigger;

import i.v.v;

import java.util.ArrayList;
import java.util.List;

import org.myworkouts.R;

/**
 * One audio event in AudioEventActivity, from the ARG_EVENT_* arguments of AudioFeedbackFragment:
 * its trigger, trigger value, output and enabled flag. Save inserts the event (ARG_EVENT_CREATE)
 * or updates the one with ARG_EVENT_ID, then closes the screen.
 */
public final class AudioEventFragment extends Fragment {

    /**
     * Parallel to the trigger spinner's entries: a spinner position is an index into this list.
     */
    private final List<VoiceTrigger> triggers = new ArrayList<>();
    /**
     * Enum names of the output choices, parallel to the output spinner; the name, not the shown
     * text, is what gets saved.
     */
    private final List<String> outputs = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = requireArguments();
        // Without this argument the screen treats the event as new.
        final boolean create = args.getBoolean("ARG_EVENT_CREATE", true);
        final EventOutputType outputType = EventOutputType.valueOf(args.getString("ARG_EVENT_OUTPUT_TYPE"));
        final Context context = inflater.getContext();
        View root = inflater.inflate(R.layout.fragment_audio_event, container, false);

        // Sound events follow the heart-rate triggers (the ones with a "%value" summary that
        // AudioEventAdapter shows), voice events the time and distance triggers.
        List<String> triggerNames = new ArrayList<>();
        for (VoiceTrigger trigger : VoiceTrigger.values()) {
            // The equality keeps a trigger with a summary only for AUDIO, and a trigger without a
            // summary for every other output type.
            if ((trigger.summaryResId != 0) == (outputType == EventOutputType.AUDIO)) {
                triggers.add(trigger);
                String name = getString(trigger.titleResId);
                // Triggers with arguments show their first argument, formatted by their parameter,
                // after the title.
                if (trigger.args.length > 0) {
                    name += " " + trigger.parameter.format(context, trigger.args[0]);
                }
                triggerNames.add(name);
            }
        }
        List<String> outputNames = new ArrayList<>();
        if (outputType == EventOutputType.VOICE) {
            for (VoiceSample sample : VoiceSample.values()) {
                outputs.add(sample.name());
                outputNames.add(getString(sample.displayResId));
            }
        } else {
            for (SoundEffect effect : SoundEffect.values()) {
                outputs.add(effect.name());
                outputNames.add(getString(effect.displayResId));
            }
        }

        final Spinner triggerView = root.findViewById(R.id.trigger);
        final EditText valueView = root.findViewById(R.id.trigger_value);
        final Spinner outputView = root.findViewById(R.id.output);
        final CheckBox enabledView = root.findViewById(R.id.enabled);
        triggerView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, triggerNames));
        outputView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, outputNames));
        // A new event always starts checked; an existing one shows its stored flag, or true when
        // the flag is absent.
        enabledView.setChecked(create || args.getBoolean("ARG_EVENT_ENABLED", true));
        if (!create) {
            // indexOf gives -1 when the stored trigger is not in the filtered list, so Math.max
            // falls back to the first entry; the output selection below works the same way.
            triggerView.setSelection(Math.max(0, triggers.indexOf(VoiceTrigger.valueOf(args.getString("ARG_EVENT_TRIGGER")))));
            valueView.setText(String.valueOf(args.getInt("ARG_EVENT_TRIGGER_VALUE")));
            outputView.setSelection(Math.max(0, outputs.indexOf(args.getString("ARG_EVENT_OUTPUT"))));
        }

        root.findViewById(R.id.save).setOnClickListener(view -> {
            // Id 0 is the default for a new event, and text that is not a whole number saves as
            // trigger value 0.
            AudioEvent event = new AudioEvent(args.getInt("ARG_EVENT_ID", 0),
                    triggers.get(triggerView.getSelectedItemPosition()),
                    v.parseInt(valueView.getText().toString(), 0), outputType,
                    outputs.get(outputView.getSelectedItemPosition()), enabledView.isChecked());
            AudioEventDatabase config = new AudioEventDatabase(context);
            SQLiteDatabase database = config.getWritableDatabase();
            if (create) {
                config.insertEvent(database, event);
            } else {
                config.updateEvent(database, event);
            }
            // The database is closed right after the single write, before the activity finishes.
            database.close();
            requireActivity().finish();
        });
        return root;
    }
}
