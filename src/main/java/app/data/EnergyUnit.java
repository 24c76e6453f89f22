/*
 * Energy units offered as kilocalories or kilojoules.
 */
package app.data;

public enum EnergyUnit {
    KCAL, KJ
}
