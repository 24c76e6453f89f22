/*
 * Plain holder for a workout's rounded body and calorie figures as filled in by
 * BioCalculator.toBioData (version 3). toString prints only weight, vo2max and the two calorie
 * totals.
 */
package app.data;

public class BioData
{
  public int version;
  public boolean male;
  public float age;
  public float weight;
  public float height;
  public float vo2max;
  public int basalMetabolic;
  public int restingMetabolic;
  public int netCalories;
  public int grossCalories;
  public int rangeStart;
  public int rangeEnd;
  public int afterburn;

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("BioData{");
    sb.append("weight=").append(weight);
    sb.append(", vo2max=").append(vo2max);
    sb.append(", cNet=").append(netCalories);
    sb.append(", cGross=").append(grossCalories);
    sb.append('}');
    return sb.toString();
  }
}
