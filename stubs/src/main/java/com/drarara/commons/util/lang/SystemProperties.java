// Stand-in for the platform's commons library: system property access.
package com.drarara.commons.util.lang;

public final class SystemProperties {
    private SystemProperties() {
    }

    public static String stringProp(String name) {
        return System.getProperty(name);
    }
}
