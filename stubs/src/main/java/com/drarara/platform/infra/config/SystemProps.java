// Stand-in for the platform's system settings: each one is the system property of its name.
package com.drarara.platform.infra.config;

import java.util.Locale;

public final class SystemProps {
    private SystemProps() {
    }

    public enum Prop {
        ALLOW_X_FORWARDED_HEADERS("false");

        private final String defaultValue;

        Prop(String defaultValue) {
            this.defaultValue = defaultValue;
        }
    }

    public static String getValueLowerCase(Prop prop) {
        return System.getProperty(prop.name(), prop.defaultValue).toLowerCase(Locale.ROOT);
    }
}
