/*
 * Six consecutive bands with float bounds that together cover 0 to 100 without gaps.
 */
package app.data;

public enum Zone {
  RE(0, 50),
  KB(50, 60),
  G1(60, 70),
  G2(70, 80),
  EB(80, 90),
  SB(90, 100);
  public final float lowBound;
  public final float highBound;
  Zone(float lowBound, float highBound) {
    this.lowBound = lowBound;
    this.highBound = highBound;
  }
}
