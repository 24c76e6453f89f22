/*
 * Builds an AlertDialog whose content is three NumberPickers for day, month and year, laid out in
 * the order the device locale uses for dates. The pickers exist only after create() runs, so
 * getSelectedDate and the public picker fields must not be used before then. Months are zero-based
 * throughout (0 is January). Changing the month or year resets the day picker's upper bound
 * through getDaysInMonth. The OK and Cancel buttons both read the pickers at click time and hand
 * the resulting Date to their listener, if one is set.
 */
package app.datepicker

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog
import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

class DatePickerDialogBuilder(
    context: Context,
    private val year: Int,
    private val month: Int,
    private val day: Int) : AlertDialog.Builder(context) {

    /**
     * 8 dp converted to pixels for the current screen density. It is used as the container's
     * vertical padding and as the start and end margin of each picker.
     */
    private val margin: Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        8f,
        context.resources.displayMetrics
    ).toInt()

    /**
     * Null until create() builds the pickers; getSelectedDate dereferences it with !!.
     */
    @JvmField var dayPicker: NumberPicker? = null
    @JvmField var monthPicker: NumberPicker? = null
    @JvmField var yearPicker: NumberPicker? = null
    private var okListener: OnDateSelectedListener? = null
    private var cancelListener: OnDateSelectedListener? = null

    interface OnDateSelectedListener {
        fun onDateSelected(date: Date)
    }

    override fun create(): AlertDialog {

        // construct the content view of the dialog with the combined DayMonthYear picker
        val llContainer = LinearLayout(context)
        llContainer.setPadding(0, margin, 0, margin)
        llContainer.gravity = Gravity.CENTER
        llContainer.orientation = LinearLayout.HORIZONTAL

        // build the day picker
        dayPicker = createNumberPicker().apply {
            minValue = 1
            // The upper bound follows the initial year and zero-based month, e.g. month 1 of 2023
            // gives 28.
            maxValue = getDaysInMonth(year, month)
            value = day
            // 31 labels cover the widest day range, so later changes to maxValue still leave a
            // label for every value.
            displayedValues = (1..31).map { it.toString() }.toTypedArray()
        }

        // build the month picker
        monthPicker = createNumberPicker().apply {
            minValue = 0
            maxValue = 11
            displayedValues = DateFormatSymbols.getInstance().months
            // Recomputes the day limit when the month changes. NumberPicker pulls the current
            // value down if it exceeds the new maximum, so 31 January becomes 28 February in a
            // non-leap year.
            setOnValueChangedListener { _, _, newMonth ->
                dayPicker!!.maxValue = getDaysInMonth(yearPicker!!.value, newMonth)
            }
            value  = month

            // prevent the month picker from getting focus
            isFocusable = false
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            isClickable = false
        }

        // build the year picker
        yearPicker = createNumberPicker().apply {
            // The year range covers the last 100 years up to and including the current one.
            minValue = Calendar.getInstance().get(Calendar.YEAR) - 100
            maxValue = Calendar.getInstance().get(Calendar.YEAR)
            value = year
            setOnValueChangedListener { _, _, newYear ->
                dayPicker!!.maxValue = getDaysInMonth(newYear, monthPicker!!.value)
            }
        }

        // determine the order of day month and year for the currently selected language
        var dateOrder: CharArray
        try {
            // getDateFormatOrder derives the day, month and year order from the locale's date
            // pattern and can throw; the fallback is day, month, year.
            dateOrder = android.text.format.DateFormat.getDateFormatOrder(llContainer.context)
        } catch (e: java.lang.Exception) {
            Log.w("appdev-Utl", "getDateFormatOrder failed; e=$e")
            dateOrder = charArrayOf('d', 'M', 'y')
        }

        // add views in the order of the current locale
        for (char in dateOrder)
            // Any char other than d, M or y is skipped, so a picker missing from the returned
            // order is not added to the layout.
            when(char) {
                'd' -> {
                    llContainer.addView(dayPicker)
                }
                'M' -> {
                    llContainer.addView(monthPicker)
                }
                'y' -> {
                    llContainer.addView(yearPicker)
                }
            }

        // setup the actual alertdialog and create it
        // set the content view of the alertdialog
        setView(llContainer)

        // getSelectedDate runs when the button is clicked, so the date reflects whatever the user
        // scrolled to.
        setPositiveButton(
            android.R.string.ok,
            DialogInterface.OnClickListener { _, _ ->
                okListener?.onDateSelected(getSelectedDate(this@DatePickerDialogBuilder))
            }
        )

        // Cancel also reports the date the pickers show, not the initial one.
        setNegativeButton(
            android.R.string.cancel,
            DialogInterface.OnClickListener { _, _ ->
                cancelListener?.onDateSelected(getSelectedDate(this@DatePickerDialogBuilder))
            }
        )

        // setView and both buttons are set before this call, because the base builder reads them
        // when it creates the dialog.
        return super.create()
    }

    private fun createNumberPicker() = NumberPicker(context).apply {
        setBackgroundColor(Color.TRANSPARENT)
        val lp = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        lp.marginStart = margin
        lp.marginEnd = margin
        layoutParams = lp
        isVerticalScrollBarEnabled = false
    }

    /**
     * month is zero-based, matching the month picker: 1 is February, and 3, 5, 8 and 10 are April,
     * June, September and November. Example: getDaysInMonth(2024, 1) returns 29 because
     * GregorianCalendar reports 2024 as a leap year.
     */
    fun getDaysInMonth(year: Int, month: Int): Int {
        return when (month) {
            1 -> if (GregorianCalendar().isLeapYear(year)) 29 else 28
            3, 5, 8, 10 -> 30
            else -> 31
        }
    }

    /**
     * Wraps the lambda as the OK listener, replacing any earlier one, and returns this for
     * chaining.
     */
    fun setOnDateSelectedListener(callback: (Date) -> Unit): DatePickerDialogBuilder {
        this.okListener = object : OnDateSelectedListener {
            override fun onDateSelected(date: Date) {
                callback(date)
            }
        }
        return this
    }

    /**
     * Sets the listener for the Cancel button, which gets the date the pickers show (MainActivity
     * asks for the date of birth with it). Returns this so calls can be chained.
     */
    fun setCancelListener(listener: OnDateSelectedListener): DatePickerDialogBuilder {
        this.cancelListener = listener
        return this
    }

    companion object {
        /**
         * Requires create() to have run first; before that the picker fields are null and the !!
         * throws.
         */
        fun getSelectedDate(builder: DatePickerDialogBuilder): Date {
            val format = java.text.SimpleDateFormat("d.MM.yy", Locale.getDefault())
            // The string is built as day, then month plus one to undo the zero-based index, then
            // the full year, e.g. 5, 2, 1990 gives "5.3.1990". When parsing, the "yy" pattern
            // takes a year of more than two digits literally, so 1990 stays 1990. The Date is
            // midnight of that day in the default time zone.
            return format.parse(
                StringBuilder()
                    .append(builder.dayPicker!!.value)
                    .append('.')
                    .append(builder.monthPicker!!.value + 1)
                    .append('.')
                    .append(builder.yearPicker!!.value)
                    .toString()
            )!!
        }
    }
}
