/*
 * Gathers unit conversions both as static methods and as UnitConverter constants, so a conversion
 * can be passed as a value and chained with applyChain. Most return NaN for NaN input before
 * scaling by a fixed factor. pacePerKm and pacePerMile also return NaN for speeds too low to give
 * a pace. Calibration chains fractionToPercentAlt ahead of a caller's converter.
 */
package app.data;

public class Units
{
  public static final UnitConverter identity = value -> value;

  /**
   * Applies the converters in array order, feeding each the previous output; an empty array
   * returns the value unchanged.
   */
  public static double applyChain(final UnitConverter[] chain, double value) {
    for (final UnitConverter c : chain) value = c.convert(value);
    return value;
  }

  public static final UnitConverter toFraction = Units::toFraction;

  /**
   * Gives the same result as fractionToPercent, with the NaN check written out.
   */
  public static final UnitConverter fractionToPercentAlt = value -> {
    if (Double.isNaN(value)) return Double.NaN;
    return value * 100d;
  };

  public static final UnitConverter fractionToPercent = Units::fractionToPercent;

  public static final UnitConverter percentToFraction = value -> {
    if (Double.isNaN(value)) return Double.NaN;
    return value / 100d;
  };

  /**
   * Example: 50 becomes 30.
   */
  public static final UnitConverter percentToPerMinute = value -> {
    if (Double.isNaN(value)) return Double.NaN;
    return (value * 60d) / 100d;
  };

  public static final UnitConverter metersToFeet = Units::metersToFeet;

  public static final UnitConverter cmToFeet = Units::cmToFeet;

  public static final UnitConverter cmToFeetRaw = Units::cmToFeetRaw;

  public static final UnitConverter feetPerMinFromCm = Units::feetPerMinFromCm;

  public static final UnitConverter feetToCm = Units::feetToCm;

  public static final UnitConverter feetToMeters = Units::feetToMeters;

  /**
   * The factor is 3600 / 100000, so 100 gives 3.6.
   */
  public static final UnitConverter cmPerSecToKmh = value -> {
    if (Double.isNaN(value)) return Double.NaN;
    return value * 0.036000000000000004d;
  };

  /**
   * The factor is msToMph's factor divided by 100, so 100 gives about 2.237.
   */
  public static final UnitConverter cmPerSecToMph = value -> {
    if (Double.isNaN(value)) return Double.NaN;
    return value * 0.022369362920544023d;
  };

  /** From cm/min, the unit of the track analysis' climb rates: 100 cm/min is 60 m/h. */
  public static final UnitConverter verticalMetersPerHour = value -> {
    if (Double.isNaN(value)) return Double.NaN;
    return value * 0.6d;
  };

  public static final UnitConverter kmhToMs = Units::kmhToMs;

  public static final UnitConverter msToMph = Units::msToMph;

  /**
   * Divides the input by 100 to get m/s and returns NaN below about 0.0556. Since 3600 / (3.6 × v)
   * equals 1000 / v, an input of 300 gives 3 m/s and about 333.3.
   */
  public static final UnitConverter pacePerKm = value -> {
    if (Double.isNaN(value)) return Double.NaN;
    value = value / 100d;
    if (value < 0.05555555555555556d) return Double.NaN;
    return 3600d / (3.6d * value);
  };

  /**
   * Handles input like pacePerKm, then divides 3600 by the speed in mph: 300 gives about 6.711 mph
   * and about 536.4.
   */
  public static final UnitConverter pacePerMile = value -> {
    if (Double.isNaN(value)) return Double.NaN;
    value = value / 100d;
    if (value < 0.05555555555555556d) return Double.NaN;
    return 3600d / (value * 2.236936292054402d);
  };

  public static final UnitConverter metersToKm = value -> {
    if (Double.isNaN(value)) return Double.NaN;
    return value / 1000d;
  };

  public static final UnitConverter kmToMeters = Units::kmToMeters;

  public static final UnitConverter metersToMiles = Units::metersToMiles;

  public static final UnitConverter lbToKg = Units::lbToKg;

  public static final UnitConverter kgToLb = Units::kgToLb;

  public static final UnitConverter toPressure = value -> {
    if (Double.isNaN(value)) return Double.NaN;
    return TemperatureData.celsiusToFahrenheit(value);
  };

  /**
   * Example: 100 kcal gives 418.68 kJ.
   */
  public static final UnitConverter kcalToKj = value -> {
    if (Double.isNaN(value)) return Double.NaN;
    return value * 4.1868d;
  };

  public static double toFraction(double value) {
    if (Double.isNaN(value)) return Double.NaN;
    return value / 100d;
  }

  public static double msToMph(double value) {
    if (Double.isNaN(value)) return Double.NaN;
    return value * 2.236936292054402d;
  }

  /** Miles in, metres out. */
  public static double milesToMeters(double value) {
    if (Double.isNaN(value)) return Double.NaN;
    return value * 1609.344d;
  }

  public static double metersToMiles(double value) {
    if (Double.isNaN(value)) return Double.NaN;
    return value / 1609.344d;
  }

  /**
   * Delegates to cmToFeet, so 30.48 gives 1.
   */
  public static double cmToFeetRaw(double value) {
    return cmToFeet(value);
  }

  /**
   * Example: 30.48 gives 1 ft, multiplied by 60 to give 60.
   */
  public static double feetPerMinFromCm(double value) {
    if (Double.isNaN(value)) return Double.NaN;
    return cmToFeet(value) * 60d;
  }

  /**
   * Uses 0.3048 m per foot, so 30.48 cm gives 1.
   */
  public static double cmToFeet(double value) {
    if (Double.isNaN(value)) return Double.NaN;
    return value * 0.01d / 0.3048d;
  }

  public static double kmToMeters(double value) {
    if (Double.isNaN(value)) return Double.NaN;
    return value * 1000d;
  }

  /**
   * Example: 11.0231 lb gives about 5 kg.
   */
  public static double lbToKg(double value) {
    if (Double.isNaN(value)) return Double.NaN;
    return value / 2.20462262185d;
  }

  public static double kgToLb(double value) {
    if (Double.isNaN(value)) return Double.NaN;
    return value * 2.20462262185d;
  }

  public static double feetToCm(double value) {
    if (Double.isNaN(value)) return Double.NaN;
    return value * 0.3048d * 100d;
  }

  public static double metersToFeet(double value) {
    if (Double.isNaN(value)) return Double.NaN;
    return value / 0.3048d;
  }

  public static double feetToMeters(double value) {
    if (Double.isNaN(value)) return Double.NaN;
    return value * 0.3048d;
  }

  /**
   * Example: 2.5 gives about 0.694, the minimum speed Calibration uses.
   */
  public static double kmhToMs(double value) {
    if (Double.isNaN(value)) return Double.NaN;
    return value / 3.6d;
  }

  /**
   * Has no NaN check, but NaN × 100 is still NaN.
   */
  public static double fractionToPercent(double value) {
    return value * 100d;
  }
}
