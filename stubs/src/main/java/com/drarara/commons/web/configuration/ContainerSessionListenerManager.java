// Stand-in for the platform's web commons: listeners of the servlet container's session id
// changes. The host stand-in registers DISPATCHER with its container.
package com.drarara.commons.web.configuration;

import jakarta.servlet.http.HttpSessionIdListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ContainerSessionListenerManager {
    private static final List<HttpSessionIdListener> LISTENERS = new CopyOnWriteArrayList<>();

    public static final HttpSessionIdListener DISPATCHER = (event, oldId) -> LISTENERS.forEach(l -> l.sessionIdChanged(event, oldId));

    private ContainerSessionListenerManager() {
    }

    public static void addHttpSessionIdListener(HttpSessionIdListener listener) {
        LISTENERS.add(listener);
    }
}
