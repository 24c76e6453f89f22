/*
 * Builds an AlertDialog with up to three NumberPickers for choosing a time of day, starting from
 * initialHour (0–23) and initialMinute. create() inflates the layout and gives each picker its
 * range and zero-padded labels. When the device uses 12-hour time it builds a 1–12 hour picker and
 * an AM/PM picker; otherwise it builds a 0–23 hour picker and hides the third picker. On OK,
 * DialogClickListener reads the hour property, which turns the 12-hour pair back into 0–23, and
 * passes it with the minute to listener. create() must run first, since the pickers are lateinit.
 */
package app.datepicker

import android.content.Context
import android.content.DialogInterface
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.myworkouts.R

class TimePickerDialog(context: Context, private val initialHour: Int,
                       private val initialMinute: Int) : AlertDialog.Builder(context) {

    private lateinit var hourPicker: NumberPicker
    private lateinit var minutePicker: NumberPicker
    /**
     * Only initialized in the 12-hour branch of create(); hour reads it only under that same
     * condition.
     */
    private lateinit var amPmPicker: NumberPicker

    var listener: OnTimeSetListener? = null

    interface OnTimeSetListener {
        /**
         * @param hour The hour that was set, 0-23
         * @param minute The minute that was set, 0-59
         */
        fun onTimeSet(hour: Int, minute: Int)
    }

    override fun create() : AlertDialog {
        val contentView = LayoutInflater.from(context).inflate(R.layout.dialog_date_picker, null)

        hourPicker = contentView.findViewById(R.id.picker_1)!!
        // True in 12-hour mode (see is24HourFormat). For example, initialHour 0 gives 0 % 12 = 0,
        // which is shown as 12, and initialHour 15 gives 3.
        if (is24HourFormat) {
            hourPicker.run {
                minValue = 1
                maxValue = 12
                value = when (val hour = initialHour % 12) {
                    0 -> { 12 }
                    else -> { hour }
                }
            }
        } else {
            hourPicker.run {
                minValue = 0
                maxValue = 23
                value = initialHour
            }
        }
        // The label array has one entry per value from minValue to maxValue, so it matches the
        // range just set; 7 becomes "07".
        hourPicker.displayedValues = mutableListOf<String>().let {
            for (i in hourPicker.minValue..hourPicker.maxValue) {
                it.add(if (i < 10) "0$i" else i.toString())
            }
            it.toTypedArray()
        }
        // The parent's state-saving pass skips this picker, while the picker's own saving stays
        // on.
        hourPicker.isSaveFromParentEnabled = false
        hourPicker.isSaveEnabled = true

        minutePicker = contentView.findViewById(R.id.picker_2)!!
        minutePicker.run {
            minValue = 0
            maxValue = 59
            value = initialMinute
        }
        minutePicker.displayedValues = mutableListOf<String>().let {
            for (i in minutePicker.minValue..minutePicker.maxValue) {
                it.add(if (i < 10) "0$i" else i.toString())
            }
            it.toTypedArray()
        }
        minutePicker.isSaveFromParentEnabled = false
        minutePicker.isSaveEnabled = true

        contentView.findViewById<TextView>(R.id.divider1)!!.text = ":"

        if (is24HourFormat) { // 12h format
            contentView.findViewById<TextView>(R.id.divider2)!!.text = "" // remove if shown
            amPmPicker = contentView.findViewById(R.id.picker_3)!!
            amPmPicker.run {
                minValue = 0 // AM
                maxValue = 1 // PM
                // 0 for hours 0–11 and 1 for 12–23, so 15 / 12 = 1 selects PM.
                value = initialHour / 12
                displayedValues = arrayOf("AM", "PM")
                isSaveFromParentEnabled = false
                isSaveEnabled = true
                // Keeps the picker's inner edit field from taking focus, so the value changes only
                // by scrolling.
                descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                isClickable = false
                isFocusable = false
            }
        }
        else {
            contentView.findViewById<NumberPicker>(R.id.picker_3)!!.visibility = View.GONE
        }

        setView(contentView)
        setPositiveButton(android.R.string.ok, DialogClickListener(DialogClickListener.POSITIVE, this))
        setNegativeButton(android.R.string.cancel, DialogClickListener(DialogClickListener.NEGATIVE, this))

        return super.create()
    }

    /**
     * True when the system is set to 12-hour time, because it negates DateFormat.is24HourFormat.
     */
    private val is24HourFormat: Boolean
        get() = !DateFormat.is24HourFormat(context)

    /**
     * Converts the picker state to 0–23: 12 AM gives 12 % 12 = 0, 12 PM gives 0 + 12 = 12, and 3
     * PM gives 15.
     */
    private val hour: Int
        get() {
            var hour = hourPicker.value
            if (is24HourFormat) {
                // 12 AM is midnight, 12 PM is noon
                hour %= 12
                if (amPmPicker.value == 1) {
                    hour += 12
                }
            }
            return hour
        }

    /**
     * id fixes the button's role: POSITIVE reports the chosen time to listener, and NEGATIVE does
     * nothing, leaving the dialog to close.
     */
    class DialogClickListener(private val id: Int, private val outer: TimePickerDialog) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            when (id) {
                POSITIVE -> outer.listener?.onTimeSet(outer.hour, outer.minutePicker.value)
                NEGATIVE -> {}
                else -> throw NullPointerException()
            }
        }

        companion object {
            val POSITIVE = 0
            val NEGATIVE = 1
        }
    }
}
