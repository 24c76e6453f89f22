/*
 * Timestamped body-scale reading holding a weight, optional body measurements and an error text;
 * copyFrom overwrites all of these from another reading while holding this object's lock.
 */
package app.data;

public class WeightSensorData extends TimestampedSample implements Timestamped {
    public short weightInGram;
    public short activeMetabolicRate;
    public short basalMetabolicRate;
    public short bodyFatPercentage;
    public short boneMass;
    public short hydrationPercentage;
    public short muscleMass;
    public String error;

    public WeightSensorData() {
    }

    /**
     * Measurements not given here are set to -1, while the no-argument constructor leaves them at
     * 0 and error null.
     */
    public WeightSensorData(short weightInGram, long timestamp) {
        this.weightInGram = weightInGram;
        this.timestamp = timestamp;
        activeMetabolicRate = -1;
        basalMetabolicRate = -1;
        bodyFatPercentage = -1;
        boneMass = -1;
        hydrationPercentage = -1;
        muscleMass = -1;
    }

    /**
     * Only this object's monitor is held; other is read without taking its lock.
     */
    public synchronized void copyFrom(WeightSensorData other) {
        timestamp = other.getTimestamp();
        weightInGram = other.weightInGram;
        activeMetabolicRate = other.activeMetabolicRate;
        basalMetabolicRate = other.basalMetabolicRate;
        bodyFatPercentage = other.bodyFatPercentage;
        boneMass = other.boneMass;
        hydrationPercentage = other.hydrationPercentage;
        muscleMass = other.muscleMass;
        error = other.error;
    }

	@Override
	public String toString() {
        // The timestamp is not printed, and a null error shows as null inside the quotes.
        String st = "WgtSensorData{" +
				"weightInGram=" + weightInGram +
                ", activeMetabolicRate=" + activeMetabolicRate +
                ", basalMetabolicRate=" + basalMetabolicRate +
                ", bodyFatPercentage=" + bodyFatPercentage +
                ", boneMass=" + boneMass +
                ", hydrationPercentage=" + hydrationPercentage +
                ", muscleMass=" + muscleMass +
                ", error='" + error + '\'' +
				'}';

		return st;
	}
}
