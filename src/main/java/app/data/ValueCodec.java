/*
 * Converts values in both directions between short storage and float.
 */
package app.data;

public interface ValueCodec {
  float toFloat(short value);
  short toShort(float value);
}
