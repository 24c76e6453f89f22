/*
 * Lists the speed units; declaration order fixes each constant's ordinal.
 */
package app.data;

public enum SpeedUnit {
	M_PER_SEC,
	KM_PER_HOUR, MILES_PER_HOUR;
}
