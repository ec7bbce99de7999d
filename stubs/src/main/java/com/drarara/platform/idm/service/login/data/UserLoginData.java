// Stand-in for the platform's IDM module: a signed-in user with its platform roles and privileges.
package com.drarara.platform.idm.service.login.data;

import com.drarara.platform.idm.core.xdmrole.GrantedPrivileges;

import java.util.Set;

public record UserLoginData(String getUsername, boolean isShouldChangePassword, UserAuthorities getUserAuthorities) {
    public record UserAuthorities(Set<String> getEffectiveRoles, GrantedPrivileges getGrantedPrivileges) {
    }
}
