/*
 * Maps the user's unit settings to the converters, scales and string resources that screens need
 * to show values. Each instance method reads one unit setting from the WorkoutSummary at call
 * time, passes it through a v lookup or Enum.valueOf, and switches on the ordinal() of the result,
 * so the ordinal order of those types decides every result. The static methods do the same for a
 * unit name or height passed in directly. An ordinal without a case throws IllegalStateException,
 * while the valueOf-based lookups fall back to a default unit instead of failing.
 */
package app.workout.support;

import android.content.Context;

import app.data.EnergyUnit;
import app.data.HeightUnit;
import app.data.PaceUnit;
import app.data.PaceUnit2;
import app.data.SpeedSample;
import app.data.TemperatureData;
import app.data.UnitConverter;
import app.data.Units;
import app.data.LinearScale;
import app.data.ScalarReading;
import app.data.WorkoutSummary;

import i.v.v;

import org.myworkouts.R;

public class UnitsFormatter {

    /**
     * Every getter re-reads its setting here on each call; nothing is cached in this class.
     */
    public final WorkoutSummary settings;

    public UnitsFormatter(WorkoutSummary settings) {
        this.settings = settings;
    }

    public static String formatBodyHeight(Context context, int bodyHeightInCm, HeightUnit unit) {
        // Ordinal 0 formats the centimetres unchanged; ordinal 1 splits the height into whole feet
        // plus the remainder in inches with one decimal.
        switch (unit.ordinal()) {
            case 0:
                return context.getString(R.string.format_body_height_cm, bodyHeightInCm);
            case 1:
                double heightCm = bodyHeightInCm;
                int feet = (int) Math.floor(Units.cmToFeet(heightCm));
                // remaining height in tenths of an inch
                int tenthInches = (int) Math.round((heightCm - Units.feetToCm(feet)) * 10.0 / 2.54);
                // Example: for 180 cm with 5 whole feet and Units.feetToCm(5) at 152.4, the
                // remainder is 27.6 cm; 27.6 * 10 / 2.54 rounds to 109 tenths, giving {5, 10, 9},
                // shown as 5 feet 10.9 inches.
                int[] feetInches = {feet, tenthInches / 10, tenthInches % 10};
                return context.getString(
                        R.string.format_body_height_feet_inches,
                        feetInches[0], feetInches[1], feetInches[2]);
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * An unknown or null name makes valueOf throw, and the catch falls back to KCAL; only an enum
     * value whose ordinal is above 1 reaches the default and throws IllegalStateException.
     */
    public static int energyUnitResId(String settingsSport) {
        EnergyUnit unit;
        try {
            unit = EnergyUnit.valueOf(settingsSport);
        } catch (Exception ex) {
            unit = EnergyUnit.KCAL;
        }
        switch (unit.ordinal()) {
            case 0:
                return R.string.unit_energy_kcal;
            case 1:
                return R.string.unit_energy_kj;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Uses the same kind of length lookup as the altitude methods, but on a name passed in, so no
     * instance is needed.
     */
    public static int inclineUnitResId(String unitName) {
        switch (v.lengthUnit(unitName).ordinal()) {
            case 0:
                return R.string.unit_incline_m;
            case 1:
                return R.string.unit_incline_feet;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Unlike getDistanceUnitResId, ordinals 0 and 1 both give the kilometre label here, so this
     * label never names metres.
     */
    public static int distanceUnitResIdForSetting(String deviceDistanceUnitName) {
        switch (v.distanceUnit(deviceDistanceUnitName).ordinal()) {
            case 0: // fall through
            case 1:
                return R.string.unit_distance_km;
            case 2:
                return R.string.unit_distance_mile;
            default:
                throw new IllegalStateException();
        }
    }

    public UnitConverter getAltitudeUnit() {
        // Altitudes are stored in cm (TrackPoint), so this turns cm into metres or feet.
        switch (v.lengthUnit(settings.getUnitAltitude()).ordinal()) {
            case 0:
                return Units.toFraction;
            case 1:
                return Units.cmToFeet;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Reads the same altitude setting as getAltitudeUnit, so the label follows the same ordinal as
     * the converter.
     */
    public int getAltitudeUnitResId() {
        switch (v.lengthUnit(settings.getUnitAltitude()).ordinal()) {
            case 0:
                return R.string.unit_altitude_m;
            case 1:
                return R.string.unit_altitude_feet;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Only ordinals 1 and 2 of the speed setting are handled, and ordinal 0 throws; getPaceFormat,
     * getSpeedUnit, getSpeedUnitResId and getPaceNameResId share this rule.
     */
    public LinearScale getSpeedFormat() {
        switch (v.speedUnit(settings.getUnitSpeed()).ordinal()) {
            case 1:
                return SpeedSample.RANGE_KMH;
            case 2:
                return SpeedSample.RANGE_DEFAULT;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * This is the only distance lookup with a separate case for ordinal 0;
     * distanceUnitResIdForSetting and getDistanceUnit treat ordinals 0 and 1 alike.
     */
    public int getDistanceUnitResId() {
        switch (v.distanceUnit(settings.getUnitDistance()).ordinal()) {
            case 0:
                return R.string.unit_distance_m;
            case 1:
                return R.string.unit_distance_km;
            case 2:
                return R.string.unit_distance_mile;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Uses the same KCAL fallback for an unknown or null name as energyUnitResId, so the converter
     * and getEnergyUnitResId's label come from the same lookup rule.
     */
    public UnitConverter getEnergyUnit() {
        String unitName = settings.getUnitEnergy();
        EnergyUnit unit;
        try {
            unit = EnergyUnit.valueOf(unitName);
        } catch (Exception ex) {
            unit = EnergyUnit.KCAL;
        }
        switch (unit.ordinal()) {
            case 0:
                return Units.identity;
            case 1:
                return Units.kcalToKj;
            default:
                throw new IllegalStateException();
        }
    }

    public int getEnergyUnitResId() {
        return energyUnitResId(settings.getUnitEnergy());
    }

    /**
     * Reads the same setting as getAltitudeUnit, but converts metres: ordinal 0 returns identity
     * instead of the cm-to-metres converter.
     */
    public UnitConverter getAscentUnit() {
        switch (v.lengthUnit(settings.getUnitAltitude()).ordinal()) {
            case 0:
                return Units.identity;
            case 1:
                return Units.metersToFeet;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Ordinals 0 and 1 both return the metres-to-kilometres converter; only ordinal 2 switches to
     * miles.
     */
    public UnitConverter getDistanceUnit() {
        switch (v.distanceUnit(settings.getUnitDistance()).ordinal()) {
            case 0:
            case 1:
                return Units.metersToKm;
            case 2:
                return Units.metersToMiles;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * The pace label follows its own setting, getUnitPace, with MIN_PER_KM as the fallback for an
     * unknown or null name; it does not depend on getPaceFormat, which reads the speed setting.
     */
    public int getPaceUnitResId() {
        String unitName = settings.getUnitPace();
        PaceUnit paceUnit;
        try {
            paceUnit = PaceUnit.valueOf(unitName);
        } catch (Exception ex) {
            paceUnit = PaceUnit.MIN_PER_KM;
        }
        switch (paceUnit.ordinal()) {
            case 0:
                return R.string.unit_pace_min_per_km;
            case 1:
                return R.string.unit_pace_min_per_mile;
            default:
                throw new IllegalStateException();
        }
    }

    public LinearScale getPaceFormat() {
        switch (v.speedUnit(settings.getUnitSpeed()).ordinal()) {
            case 1:
                return ScalarReading.MID_RANGE;
            case 2:
                return ScalarReading.HIGH_RANGE;
            default:
                throw new IllegalStateException();
        }
    }

    public UnitConverter getSpeedUnit() {
        switch (v.speedUnit(settings.getUnitSpeed()).ordinal()) {
            case 1:
                return Units.cmPerSecToKmh;
            case 2:
                return Units.cmPerSecToMph;
            default:
                throw new IllegalStateException();
        }
    }

    public int getSpeedUnitResId() {
        switch (v.speedUnit(settings.getUnitSpeed()).ordinal()) {
            case 1:
                return R.string.unit_speed_kmh;
            case 2:
                return R.string.unit_speed_mph;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Reads getUnitSpeedV with M_PER_HOUR as the fallback; ordinals 0 to 3 are mapped, and any
     * later one throws.
     */
    public UnitConverter getVerticalSpeedUnit() {
        String unitName = settings.getUnitSpeedV();
        PaceUnit2 vSpeedUnit;
        try {
            vSpeedUnit = PaceUnit2.valueOf(unitName);
        } catch (Exception ex) {
            vSpeedUnit = PaceUnit2.M_PER_HOUR;
        }
        switch (vSpeedUnit.ordinal()) {
            case 0:
                return Units.verticalMetersPerHour;
            case 1:
                return Units.feetPerMinFromCm;
            case 2:
                return Units.pacePerKm;
            case 3:
                return Units.pacePerMile;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Temperature lookups map only ordinals 1 and 2 of the temperature setting; ordinal 0 throws
     * here and in getTemperatureFormat, getTemperatureUnitResId and getTemperatureNameResId.
     */
    public UnitConverter getTemperatureUnit() {
        switch (v.temperatureUnit(settings.getUnitTemperature()).ordinal()) {
            case 1:
                return Units.identity;
            case 2:
                return Units.toPressure;
            default:
                throw new IllegalStateException();
        }
    }

    public LinearScale getTemperatureFormat() {
        switch (v.temperatureUnit(settings.getUnitTemperature()).ordinal()) {
            case 1:
                return TemperatureData.CELSIUS_RANGE;
            case 2:
                return TemperatureData.FAHRENHEIT_RANGE;
            default:
                throw new IllegalStateException();
        }
    }

    public int getTemperatureUnitResId() {
        switch (v.temperatureUnit(settings.getUnitTemperature()).ordinal()) {
            case 1:
                return R.string.unit_temperature_grad_celsius;
            case 2:
                return R.string.unit_temperature_grad_fahrenheit;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * The names of the sensors whose histogram scale follows a unit setting (BarHistogramView),
     * with that unit: temperature, stride and bike speed, altitude.
     */
    public int getTemperatureNameResId() {
        switch (v.temperatureUnit(settings.getUnitTemperature()).ordinal()) {
            case 1:
                return R.string.sensor_name_temperature_celsius;
            case 2:
                return R.string.sensor_name_temperature_fahrenheit;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Reads the speed setting and returns the speed sensor name for km/h or mph.
     */
    public int getPaceNameResId() {
        switch (v.speedUnit(settings.getUnitSpeed()).ordinal()) {
            case 1:
                return R.string.sensor_name_speed_kmh;
            case 2:
                return R.string.sensor_name_speed_mph;
            default:
                throw new IllegalStateException();
        }
    }

    public int getAltitudeNameResId() {
        switch (v.lengthUnit(settings.getUnitAltitude()).ordinal()) {
            case 0:
                return R.string.sensor_name_altitude_m;
            case 1:
                return R.string.sensor_name_altitude_feet;
            default:
                throw new IllegalStateException();
        }
    }
}
