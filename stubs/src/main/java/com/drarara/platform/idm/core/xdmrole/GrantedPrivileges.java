// Stand-in for the platform's IDM module: the privileges granted to a user.
package com.drarara.platform.idm.core.xdmrole;

import java.util.Map;

public record GrantedPrivileges(Map<PrivilegeType, AccessMode> toMap) {
}
