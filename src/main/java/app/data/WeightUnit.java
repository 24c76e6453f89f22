/*
 * Weight units offered as kilograms or pounds.
 */
package app.data;

public enum  WeightUnit {
    KG, POUNDS
}
