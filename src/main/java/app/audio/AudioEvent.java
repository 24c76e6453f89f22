/*
 * Holds one configurable audio cue: a trigger with its numeric value, and an output that is either
 * a voice sample or a sound effect stored by enum name as a string. Both convenience constructors
 * pass into the primary one, which rejects a null trigger, output type or output. A null sample or
 * effect argument is therefore rejected there too. Equality and hashing cover all six fields,
 * including the mutable ones.
 */
package app.audio;

import java.util.Objects;

public final class AudioEvent
{
    /**
     * Only id is fixed. The other fields can change and they feed equals and hashCode, so an event
     * should not be changed while it sits in a hash-based collection.
     */
    public final int id;
    public VoiceTrigger trigger;
    public int triggerValue;
    public EventOutputType outputType;
    public String output;
    public boolean enabled;


    public AudioEvent(int id, VoiceTrigger trigger, int trigger_value,
                      SoundEffect sfxOutput, boolean enabled)
    {
        // A null effect becomes a null output and is rejected by the primary constructor.
        this(id, trigger, trigger_value, EventOutputType.AUDIO,
                (sfxOutput == null) ? null : sfxOutput.name(), enabled);
    }

    // Primary constructor; the other constructors delegate here.
    public AudioEvent(int id, VoiceTrigger trigger, int trigger_value,
                      EventOutputType output_type, String output, boolean enabled)
    {
        if (trigger == null)
        {
            throw new IllegalArgumentException("bad trigger input");
        }
        if (output_type == null)
        {
            throw new IllegalArgumentException("bad eventOutputType");
        }
        if (output == null)
        {
            throw new IllegalArgumentException("bad output");
        }

        this.id = id;
        this.trigger = trigger;
        this.triggerValue = trigger_value;
        this.outputType = output_type;
        this.output = output;
        this.enabled = enabled;
    }

    @Override
    public String toString()
    {
        return "AudioEvent(" +
                "id=" + id +
                ", trigger=" + trigger +
                ", triggerValue=" + triggerValue +
                ", outputType=" + outputType +
                ", output='" + output + '\'' +
                ", enabled=" + enabled +
                ')';
    }

    //region BOILERPLATE
    @Override
    public boolean equals(Object other)
    {
        if (this != other)
        {
            if (other instanceof AudioEvent)
            {
                AudioEvent that = (AudioEvent)other;
                if (this.id == that.id
                        && this.trigger == that.trigger
                        && this.triggerValue == that.triggerValue
                        && this.outputType == that.outputType
                        && Objects.equals(this.output, that.output)
                        && this.enabled == that.enabled)
                    return true;
            }
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Builds a 31-based hash over the same fields that equals compares, counting the boolean
        // as 1 or 0.
        int result = id;
        result = 31 * result + (trigger != null ? trigger.hashCode() : 0);
        result = 31 * result + triggerValue;
        result = 31 * result + (outputType != null ? outputType.hashCode() : 0);
        result = 31 * result + (output != null ? output.hashCode() : 0);
        final int enabledInt = (enabled) ? 1 : 0;
        result = 31 * result + enabledInt;

        return result;
    }
    //endregion


    // Voice output: the sample's name is stored as output
    public AudioEvent(int id, VoiceTrigger trigger, int trigger_value, VoiceSample voiceOutput, boolean enabled)
    {
        this(id, trigger, trigger_value, EventOutputType.VOICE,
                (voiceOutput == null) ? null : voiceOutput.name(), enabled);
    }

    /**
     * Applies the constructor's non-null rule to later changes as well.
     */
    public void setOutput(String value)
    {
        if (value == null)
        {
            throw new IllegalArgumentException("bad output");
        }
        this.output = value;
    }

}
