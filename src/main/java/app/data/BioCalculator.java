/*
 * Estimates a workout's calorie burn and afterburn from body data and heart rate. fromSession
 * fills a calculator from workout settings and heart-rate levels, clamps weight and height,
 * chooses vo2max, and computes the metabolic rates last. Those rates must exist before netCalories
 * runs, because it reads rmrPerMinute. caloriesFor returns net or gross calories depending on
 * netMode. toBioData packs rounded figures, plus an afterburn sum taken from a heart-rate
 * histogram, into a BioData.
 */
package app.data;

import android.annotation.SuppressLint;

public class BioCalculator
{
  public boolean male = false;
  public double ageYears;
  public double weight; // kg
  public double height; // cm
  public double vo2max;
  public double bmr; // basal metabolic rate, kcal per day
  public double rmr; // resting metabolic rate
  public double rmrPerMinute; // kcal per minute
  /**
   * Heart-rate range used only for afterburn: rates below rangeStart add nothing, and the span
   * rangeEnd − rangeStart scales the rest.
   */
  public int rangeStart;
  public int rangeEnd;
  public boolean netMode;

  /**
   * Computes bmr from weight, height and age with a sex-specific linear formula, then rmr as 110%
   * of bmr and rmrPerMinute as rmr spread over 1440 minutes. For example, a male of 80 kg, 180 cm
   * and 40 years gives bmr 1795.6, rmr 1975.16 and about 1.372 per minute.
   */
  public static void computeMetabolism(final BioCalculator c) {
    if (c.male) {
      c.bmr = 13.75d * c.weight + 5d * c.height - 6.76d * c.ageYears + 66d;
    }
    else {
      c.bmr = 9.56d * c.weight + 1.85d * c.height - 4.68d * c.ageYears + 655d;
    }
    c.rmr = c.bmr * 1.10d;
    c.rmrPerMinute = c.rmr / 1440d;
  }

  /**
   * Clamps weight to 20–180 and height to 100–230 in place, so 15 becomes 20; age and vo2max are
   * not bounded.
   */
  public static void clampInputs(final BioCalculator c) {
    if (c.weight < 20) c.weight = 20;
    else if (c.weight > 180) c.weight = 180;
    if (c.height < 100) c.height = 100;
    else if (c.height > 230) c.height = 230;
  }

  /**
   * Scales by 10^places, rounds half up, then divides back as a float: roundTo(1.2345, 2) gives
   * round(123.45) = 123, which becomes 1.23.
   */
  public static float roundTo(double a, int places) {
    final int f = (int) Math.pow(10, places);
    return (float) Math.round(a * f) / f;
  }

  public double caloriesFor(double heartRate, long duration) {
    if (netMode) return netCalories(heartRate, duration);
    return grossCalories(heartRate, duration);
  }

  /**
   * Returns 0 below heart rate 50 or for a non-positive duration. Otherwise it evaluates a linear
   * formula in heart rate, vo2max, weight and age, scaled by duration / 251040.
   */
  public double grossCalories(double heartRate, long duration) {
    if (heartRate < 50 || duration <= 0) return 0;
    double cals;
    if (male) {
      cals = -95.7735d + 0.634d * heartRate + 0.404d * vo2max + 0.394d * weight;
      cals += 0.271d * ageYears;
    }
    else {
      cals = -59.3954d + 0.45d * heartRate + 0.380d * vo2max + 0.103d * weight;
      cals += 0.274d * ageYears;
    }
    // Example: a male with heart rate 150, vo2max 48.5, 80 kg and 40 years gives −95.7735 + 95.1 +
    // 19.594 + 31.52 + 10.84 = 61.28; a duration of 60000 then gives about 14.65.
    cals = cals / 251040d * duration;
    return cals;
  }

  /**
   * Subtracts resting burn, taken as duration / 60000 minutes at rmrPerMinute, and floors the
   * result at 0: 14.65 − 1.37 ≈ 13.28. If computeMetabolism has not run, rmrPerMinute is 0 and the
   * result equals the gross value.
   */
  public double netCalories(double heartRate, long duration) {
    if (heartRate < 50 || duration <= 0) return 0;
    double cals = grossCalories(heartRate, duration);
    final double totalRMR = (duration / 60000d) * rmrPerMinute;
    cals -= totalRMR;
    if (cals < 0) cals = 0;
    return cals;
  }

  /**
   * Body values are rounded to one decimal, vo2max to three and calories to whole numbers. A null
   * histogram leaves afterburn at 0.
   */
  public BioData toBioData(double heartRate, long duration, HistogramData histo) {
    final BioData d = new BioData();
    d.version = 3;
    d.age = roundTo(ageYears, 1);
    d.male = male;
    d.weight = roundTo(weight, 1);
    d.height = roundTo(height, 1);
    d.basalMetabolic = (int) Math.round(bmr);
    d.restingMetabolic = (int) Math.round(rmr);
    d.vo2max = roundTo(vo2max, 3);
    d.netCalories = (int) Math.round(netCalories(heartRate, duration));
    d.grossCalories = (int) Math.round(grossCalories(heartRate, duration));
    double burn = 0;
    if (histo != null) {
      final long[] data = histo.counts;
      final short start = histo.startOffset;
      for (int i = 0; i < data.length; ++i) {
        final int hr = i + start;
        final long ms = data[i];
        if (hr < rangeStart || ms <= 0) continue;
        final double k = male ? 1.92d : 1.67d;
        // Each slot adds f·e^(k·f) × 0.64 per minute, where f is the rate's position in the range.
        // For range 60–190, rate 125 and a male: f = 0.5 and 0.5·e^0.96 ≈ 1.306, so 120000 in the
        // slot adds about 1.67. Rates above rangeEnd give f greater than 1.
        double d1 = hr - rangeStart;
        d1 = d1 / (rangeEnd - rangeStart);
        d1 *= Math.exp(k * d1);
        d1 *= 0.64d * (ms / 60000d); // 1 min == 0.64 Afterburn
        burn += d1;
      }
    }
    d.afterburn = (int) Math.round(burn);
    d.rangeStart = rangeStart;
    d.rangeEnd = rangeEnd;
    return d;
  }

  public static BioCalculator fromSession(WorkoutSummary w, WorkoutLevels l)
  {
    BioCalculator c = new BioCalculator();
    c.rangeStart = l.hrMin;
    c.rangeEnd = l.hrMax;
    c.netMode = w.isBioNetCalories();
    c.male = w.isBioGenderMale();
    // Age is counted from the date of birth, in years of 365.25 days.
    long ms = System.currentTimeMillis() - w.getBioDateOfBirth().getTime();
    c.ageYears = (double) ms / (365.25d * 24d * 3600000d);
    c.weight = w.getBioWeight();
    c.height = w.getBioHeight();
    clampInputs(c);
    // Unless autocalc is off and the vo2max setting parses as a number, vo2max is 15.3 × hrMax /
    // hrMin; 190 and 60 give about 48.5.
    if (w.isBioVo2maxAutocalc()) c.vo2max = 15.3d * l.hrMax / l.hrMin;
    else {
      try {
        c.vo2max = Double.parseDouble(w.getBioVo2max());
      }
      catch (Exception ex) {
        c.vo2max = 15.3d * l.hrMax / l.hrMin;
      }
    }
    // Runs after clampInputs so bmr uses the clamped weight and height.
    computeMetabolism(c);
    return c;
  }

  @SuppressLint("DefaultLocale")
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("BioCalculator{");
    sb.append("male=").append(male);
    sb.append(", age=").append(String.format("%.2f", ageYears));
    sb.append(", wgt=").append(String.format("%.1f", weight));
    sb.append(", hgt=").append(String.format("%.1f", height));
    sb.append(", vo2=").append(String.format("%.2f", vo2max));
    sb.append(", bMR=").append(String.format("%.1f", bmr));
    sb.append(", rMR=").append(String.format("%.1f", rmr));
    sb.append(", rMRpm=").append(String.format("%.6f", rmrPerMinute));
    sb.append('}');
    return sb.toString();
  }
}
