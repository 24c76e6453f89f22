/*
 * Shows the settings screen for one kind of workout feedback, sound or voice, chosen by the
 * ARG_SOUND_SETTINGS argument. onCreateView reads the on/off flag from shared preferences, opens
 * the audio event database and fills a RecyclerView with events of the matching output type.
 * Selecting an event writes it back to the database. Editing an event or adding one launches
 * AudioEventActivity with the event's fields in a bundle. The database handle is closed in onStop,
 * reopened in onStart and re-queried in onResume, so edits made in that activity appear on return.
 * ClickHandler toggles the flag, stores it and calls refreshViews.
 */
package app.settings

import android.content.Intent
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.audio.AudioEvent
import app.audio.AudioEventDatabase
import app.audio.EventOutputType
import com.goebl.myworkouts.MyWorkoutsApp
import com.goebl.myworkouts.preferences.AudioEventActivity
import androidx.core.content.ContextCompat
import org.myworkouts.R

class AudioFeedbackFragment : Fragment() {
    /**
     * Mirrors PREF_AUDIO_ENABLE_SOUND or PREF_AUDIO_ENABLE_VOICE, depending on outputType; it
     * defaults to true when the key is unset.
     */
    private var enabled = true
    private var outputType = EventOutputType.AUDIO
    private lateinit var enableSwitch: SwitchCompat
    private lateinit var eventList: RecyclerView
    private lateinit var topLabel: TextView
    private lateinit var addEventButton: Button
    /**
     * Shared by the listeners and lifecycle methods. It is nulled nowhere, only closed in onStop
     * and replaced in onStart.
     */
    private var database: SQLiteDatabase? = null

    private val prefs: SharedPreferences = MyWorkoutsApp.instance.getAppPreferences()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {

        // Without a context or arguments the fragment shows no view, and the lateinit views stay
        // unset.
        val ctx = context ?: return null
        val args = arguments ?: return null

        val isSoundSettings = args.getBoolean("ARG_SOUND_SETTINGS", false)
        // outputType decides which events are listed, which output type a new event gets, and
        // which preference key ClickHandler writes.
        outputType = if (isSoundSettings) EventOutputType.AUDIO else EventOutputType.VOICE

        val rootView = inflater.inflate(
            if (isSoundSettings) R.layout.fragment_sound_feedback_settings
            else R.layout.fragment_voice_feedback_settings, container, false)

        enabled = when (isSoundSettings) {
            true -> prefs.getBoolean("PREF_AUDIO_ENABLE_SOUND", true)
            false -> prefs.getBoolean("PREF_AUDIO_ENABLE_VOICE", true)
        }

        val enableLayout = rootView.findViewById<RelativeLayout>(R.id.enable_layout)!!
        enableSwitch = rootView.findViewById(R.id.enable)!!
        eventList = rootView.findViewById(R.id.event_list)!!
        topLabel = rootView.findViewById(R.id.top_label)!!
        addEventButton = rootView.findViewById(R.id.add_event)!!

        eventList.layoutManager = LinearLayoutManager(ctx)

        val config = AudioEventDatabase(context!!)
        database = config.readableDatabase
        val events = config.queryEvents(database!!, outputType, null)

        var adapter = AudioEventAdapter(context!!, events)
        adapter.selectListener = object : AudioEventAdapter.OnEventSelectListener {
            override fun onEventSelected(event: AudioEvent) {
                // A selection is saved at once through the current handle and is skipped when no
                // handle exists.
                database?.let { config.updateEvent(it, event) }
            }
        }
        adapter.changeListener = object : AudioEventAdapter.OnEventChangeListener {
            override fun onEventChanged(event: AudioEvent) {
                // Opens the editor in edit mode, passing every field so it can fill its form and
                // update the row with this id.
                activity?.let {
                    val intent = Intent(it, AudioEventActivity::class.java)
                    val bundle = Bundle()
                    bundle.putBoolean("ARG_EVENT_CREATE", false)
                    bundle.putInt("ARG_EVENT_ID", event.id)
                    bundle.putString("ARG_EVENT_TRIGGER", event.trigger.name)
                    bundle.putInt("ARG_EVENT_TRIGGER_VALUE", event.triggerValue)
                    bundle.putString("ARG_EVENT_OUTPUT_TYPE", event.outputType.name)
                    bundle.putString("ARG_EVENT_OUTPUT", event.output)
                    bundle.putBoolean("ARG_EVENT_ENABLED", event.enabled)
                    intent.putExtra("ARG_EVENT_BUNDLE", bundle)
                    startActivity(intent)
                }
            }
        }
        eventList.adapter = adapter
        // Runs after the adapter is attached, so the adapter gets the enabled flag before the
        // first draw.
        refreshViews()

        enableSwitch.setOnClickListener(ClickHandler(ClickHandler.SWITCH_CLICK, this))
        enableLayout.setOnClickListener(ClickHandler(ClickHandler.LAYOUT_CLICK, this))
        addEventButton.setOnClickListener {
            activity?.let {
                val intent = Intent(it, AudioEventActivity::class.java)
                val bundle = Bundle()
                // Create mode passes only the output type, so the new event belongs to this
                // screen's list.
                bundle.putBoolean("ARG_EVENT_CREATE", true)
                bundle.putString("ARG_EVENT_OUTPUT_TYPE", outputType.name)
                intent.putExtra("ARG_EVENT_BUNDLE", bundle)
                startActivity(intent)
            }
        }

        return rootView
    }

    /**
     * Pushes enabled to the switch, the adapter and the label and button colors: accent when on,
     * gray and disabled when off.
     */
    private fun refreshViews() {
        enableSwitch.isChecked = enabled
        (eventList.adapter as AudioEventAdapter?)?.let {
            it.enabled = enabled
            it.notifyDataSetChanged()
        }

        context?.also {
            val color = when(enabled) {
                true -> ContextCompat.getColor(it, R.color.colorAccent)
                false -> ContextCompat.getColor(it, R.color.gray)
            }
            topLabel.setTextColor(color)

            addEventButton.isEnabled = enabled
            addEventButton.setTextColor(color)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Reloads the event list each time the fragment returns to the foreground. The guard skips
     * this when onCreateView never built the list or never opened the database.
     */
    override fun onResume() {
        super.onResume()
        if (this::eventList.isInitialized && database != null) {
            val config = AudioEventDatabase(context!!)
            val events = config.queryEvents(database!!, outputType, null)
            (eventList.adapter as AudioEventAdapter).let {
                it.events = events
                it.notifyDataSetChanged()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Reopens only a handle that exists and was closed by onStop. On the first start the
        // handle opened in onCreateView is still open.
        if (context != null && database != null && !database!!.isOpen) {
            val config = AudioEventDatabase(context!!)
            database = config.readableDatabase
        }
    }

    override fun onStop() {
        // Paired with the reopen in onStart, so the handle is closed whenever the fragment is
        // stopped.
        database?.close()
        super.onStop()
    }

    /**
     * Both ids toggle the same flag; they differ only in whether the switch must be updated by
     * hand.
     */
    class ClickHandler(private val id: Int, private val outer: AudioFeedbackFragment) : View.OnClickListener {
        override fun onClick(v: View) {
            when (id) {
                SWITCH_CLICK, LAYOUT_CLICK -> {
                    outer.enabled = !outer.enabled

                    val key = if (outer.outputType == EventOutputType.AUDIO) "PREF_AUDIO_ENABLE_SOUND" else "PREF_AUDIO_ENABLE_VOICE"
                    // apply() stores the new value without blocking the click, so the next
                    // onCreateView reads it.
                    outer.prefs.edit().putBoolean(key, outer.enabled).apply()

                    // the switch toggles itself when clicked directly
                    if (id == LAYOUT_CLICK) outer.enableSwitch.isChecked = outer.enabled
                    // Updates the adapter and colors to match the new flag.
                    outer.refreshViews()
                }
                else -> throw NullPointerException()
            }
        }

        companion object {
            val SWITCH_CLICK = 0
            val LAYOUT_CLICK = 1
        }
    }
}
