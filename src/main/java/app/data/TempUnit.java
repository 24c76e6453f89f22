/*
 * Temperature units to choose from: kelvin, Celsius or Fahrenheit.
 */
package app.data;

public enum TempUnit
{
  KELVIN,
  GRAD_CELSIUS,
  GRAD_FAHRENHEIT
}
