// Stand-in for the platform's IDM module: the platform privileges.
package com.drarara.platform.idm.core.xdmrole;

public enum PrivilegeType {
    DASHBOARD_MANAGEMENT, DASHBOARD_DESIGN, DISCOVERY_MANAGEMENT, PLATFORM_ADMIN
}
