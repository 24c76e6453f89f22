/*
 * Turns a voice sample and a map of measured metrics into a spoken sentence. buildVoiceText loads
 * the sample's string resource and replaces each of the sample's "%key" placeholders with the
 * metric's value. The value is passed through the metric's formatter when it has one. The three
 * formatter objects implement the nested ValueFormatter interface, and in each one format
 * delegates to formatWithDefault.
 */
package app.audio

import android.content.Context
import app.audio.VoiceSample.VoiceMetric
import org.myworkouts.R
import java.util.EnumMap

object VoiceMessages {

    /**
     * Reads a Number value as milliseconds and spells it out as hours, minutes and seconds. The
     * parts are joined by the voice_and string, and the singular resource is chosen when a count
     * is 1.
     */
    @JvmField val durationFormatter = object: ValueFormatter {
        // With a null context the default is "", and formatWithDefault returns it at once, so the
        // result is empty rather than the voice_unknown text.
        override fun format(context: Context?, value: Any?): String = formatWithDefault(context, value,
            if (context != null)
                context.getString(R.string.voice_unknown)
            else ""
        )

        override fun formatWithDefault(context: Context?, value: Any?, default: String): String {
            if (value == null || context == null)
                return default
            return if (value is Number) {
                val hours: Int
                val minutes: Int
                val seconds: Int
                // Worked example: 3,725,000 ms gives 3725 s and 62 min, so hours is 1, minutes is
                // 2 and seconds is 5. Since hours is above 0 the seconds are dropped, leaving only
                // the hour and minute parts.
                val duration: Long = value.toLong()
                val durationSeconds: Long = duration / 1000 // seconds part
                val durationMinutes: Long = durationSeconds / 60
                hours = (durationMinutes / 60).toInt()
                minutes = (durationMinutes - (hours * 60)).toInt()
                seconds = (durationSeconds - (hours * 60 * 60) - (minutes * 60)).toInt()
                var voiceDuration = ""
                if (hours > 0) {
                    voiceDuration += "$hours ${context.getString(if (hours == 1) R.string.voice_hour_sg else R.string.voice_hour_pl)}"
                }
                if (minutes > 0) {
                    if (voiceDuration.isNotEmpty())
                        voiceDuration += " " + context.getString(R.string.voice_and) + " "
                    voiceDuration += "$minutes ${context.getString(if (minutes == 1) R.string.voice_minute_sg else R.string.voice_minute_pl)}"
                }
                // Seconds are spoken only below one hour. A value under 1000 ms leaves every part
                // zero and returns an empty string, not the default.
                if (seconds > 0 && hours <= 0) {
                    if (voiceDuration.isNotEmpty())
                        voiceDuration += " " + context.getString(R.string.voice_and) + " "
                    voiceDuration += "$seconds ${context.getString(if (seconds == 1) R.string.voice_second_sg else R.string.voice_second_pl)}"
                }
                voiceDuration
            } else
                default
        }

    }

    // formats distances in kilometers
    @JvmField val distanceFormatter = object: ValueFormatter {

        // calls formatWithDefault with ''null'' (String) as the default value
        override fun format(context: Context?, value: Any?) = formatWithDefault(context, value, "null")

        // Ignores both context and default and appends the unit to the value's string form, so a
        // null value yields "null kilometers".
        override fun formatWithDefault(context: Context?, value: Any?, default: String) =
            "$value kilometers"
    }

    // default formatter, does not format anything
    @JvmField val defaultFormatter = object: ValueFormatter {
        override fun format(context: Context?, value: Any?) = formatWithDefault(context, value, "null")

        // Kotlin's toString on a nullable value gives "null" for null, so the default argument is
        // never used.
        override fun formatWithDefault(context: Context?, value: Any?, default: String) =
            value.toString()
    }

    @JvmStatic fun buildVoiceText(context: Context, sample: VoiceSample,
                       metrics: EnumMap<VoiceMetric, Any>): String {

        // The resource name is "voice_" plus the sample name in lower case. getIdentifier returns
        // 0 when no such string exists, and getString then throws Resources.NotFoundException.
        var sampleText = context.resources.getString(
            context.resources.getIdentifier(
                "voice_" + sample.name.toLowerCase(),
                "string",
                context.packageName
            )
        )

        // replace placeholders in the current sample text
        for (metric: VoiceMetric in sample.metrics) {
            // A metric listed by the sample but absent from the map turns its placeholder into an
            // empty string, leaving a gap in the sentence.
            val formattedText =
                if (metrics.containsKey(metric))
                    // If the metric has no formatter, the raw value's toString is used instead.
                    metric.parameter?.format(context, metrics[metric]!!) ?:
                        metrics[metric]!!.toString()
                else ""
            // Replacement is literal and case-sensitive, and it hits every occurrence of "%"
            // followed by the key.
            sampleText = sampleText.replace("%${metric.key}", formattedText, ignoreCase = false)
        }

        return sampleText
    }

    /**
     * format supplies its own fallback, while formatWithDefault lets the caller choose what comes
     * back for unusable input; distanceFormatter and defaultFormatter ignore that choice.
     */
    interface ValueFormatter {

        /**
         * Returns the provided value formatted, may be empty (if no valid input provided) but never null
         */
        fun format(context: Context?, value: Any?): String

        fun formatWithDefault(context: Context?, value: Any?, default: String): String
    }
}
