/*
 * Bundles a converter with a minimum speed, a slope and an intercept. buildConverter chains the
 * given converter after a multiply-by-100 step that keeps NaN, and sets 2.5 km/h, about 0.694 m/s,
 * as the minimum.
 */
package app.data;

public class Calibration
{
  public final UnitConverter converter;
  public final double minSpeed;
  public final double slope;
  public final double intercept;

  public Calibration(final UnitConverter conv, final double min_speed, final double a, final double b) {
    converter = conv;
    minSpeed = min_speed;
    slope = a;
    intercept = b;
  }

  public static Calibration buildConverter(final UnitConverter converter) {
    final UnitConverter[] converters = { Units.fractionToPercentAlt, converter };
    UnitConverter conv = value -> Units.applyChain(converters, value);
    final UnitConverter kmh = Units.kmhToMs;
    return new Calibration(conv, Units.kmhToMs(2.5), 0.02, 2.0);
  }
}
