// Stand-in for the platform's configuration module: string properties read from the "config"
// object of the settings file.
package com.drarara.platform.config;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ConfigurationSource {
    public static final ConfigurationSource EMPTY_CONFIGURATION = new ConfigurationSource(Map.of());

    private final Map<String, String> properties;

    public ConfigurationSource(Map<String, String> properties) {
        this.properties = properties;
    }

    public int getIntProperty(String name, int defaultValue) {
        final String value = properties.get(name);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    public boolean getBooleanProperty(String name, boolean defaultValue) {
        final String value = properties.get(name);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /**
     * Null when the property is not set.
     */
    public List<String> getStringListProperty(String name, String separator) {
        final String value = properties.get(name);
        return value == null ? null : Arrays.stream(value.split(separator)).map(String::trim).filter(s -> !s.isEmpty()).toList();
    }
}
