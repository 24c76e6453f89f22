/*
 * Timestamped summary that exposes average, minimum and maximum as floats.
 */
package app.data;

public interface Stats extends Timestamped {
  float average();

  float minimum();

  float maximum();
}
