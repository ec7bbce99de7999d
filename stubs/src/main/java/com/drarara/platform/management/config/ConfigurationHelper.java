// Stand-in for the platform's management module: finds the Blueprint container of a bundle by its
// symbolic name. The host stand-in registers the containers.
package com.drarara.platform.management.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.service.blueprint.container.BlueprintContainer;

public class ConfigurationHelper {
    private static final ConfigurationHelper INSTANCE = new ConfigurationHelper();

    private final OsgiManager osgiManager = new OsgiManager();

    public static ConfigurationHelper instance() {
        return INSTANCE;
    }

    public OsgiManager getOsgiManager() {
        return osgiManager;
    }

    public static class OsgiManager {
        private final Map<String, BlueprintContainer> containers = new ConcurrentHashMap<>();

        public BlueprintContainer getBlueprintContainer(String symbolicName) {
            return containers.get(symbolicName);
        }

        public void register(String symbolicName, BlueprintContainer container) {
            containers.put(symbolicName, container);
        }

        public void unregister(String symbolicName) {
            containers.remove(symbolicName);
        }
    }
}
