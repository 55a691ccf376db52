/*
 * Lazily creates one shared Configuration: the class name is read from string resource
 * config_class, instantiated by reflection through its no-argument constructor and cached. Any
 * failure is rethrown as a RuntimeException.
 */
package com.jalvaren.help911;

import android.content.Context;

public class ConfigurationFactory {
    private static Configuration configuration;

    public static Configuration get(Context context) {
        if(configuration == null) {
            int identifier = context.getResources().getIdentifier("config_class", "string", context.getPackageName());
            String className = context.getResources().getString(identifier);
            try {
                configuration = (Configuration) Class.forName(className).newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return configuration;
    }
}
