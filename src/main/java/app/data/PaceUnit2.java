/*
 * Four choices of height-per-time unit: metres or feet, per hour or per minute.
 */
package app.data;

public enum PaceUnit2
{
  M_PER_HOUR,
  M_PER_MINUTE,
  FEET_PER_HOUR,
  FEET_PER_MINUTE
}
