// Stand-in for the platform's roles module: the platform privileges the URL rules name.
package com.drarara.mdm.platform.roles;

public enum PlatformPriv {
    DASHBOARD_MANAGEMENT, DASHBOARD_DESIGN, DISCOVERY_MANAGEMENT, PLATFORM_ADMIN
}
