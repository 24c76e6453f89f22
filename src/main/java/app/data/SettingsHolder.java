/*
 * Single shared holder whose settings field stays null until assigned.
 */
package app.data;

public class SettingsHolder {

    public static final SettingsHolder INSTANCE = new SettingsHolder();

    public SensorSet settings;
}
