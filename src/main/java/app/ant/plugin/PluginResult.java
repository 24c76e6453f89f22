/*
 * A plain holder for a plugin's name, description, intent and success flag.
 */
package app.ant.plugin;

import android.content.Intent;

public class PluginResult {

    public String name, description;
    public Intent intent;
    public boolean success;

}
