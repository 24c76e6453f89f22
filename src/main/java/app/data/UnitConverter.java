/*
 * Maps one double to another; Units implements it with lambdas and method references.
 */
package app.data;

public interface UnitConverter
{
  double convert(double value);
}
