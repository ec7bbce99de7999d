/*
 * A granted authority for one platform privilege together with an access mode; equality and
 * hashing use both.
 */
package com.drarara.platform.accessmgmt.adapters.idm;

import com.drarara.platform.idm.core.xdmrole.AccessMode;
import com.drarara.platform.idm.core.xdmrole.PrivilegeType;

import java.util.Objects;

import org.springframework.security.core.GrantedAuthority;

/**
 * A platform privilege granted with an access mode; its authority is PRIV_ followed by the
 * privilege name.
 */
public class PlatformPrivAuthority implements GrantedAuthority {

	private final PrivilegeType privilege;
	private final AccessMode accessMode;

	public PlatformPrivAuthority(PrivilegeType privilege, AccessMode accessMode) {
		this.privilege = Objects.requireNonNull(privilege);
		this.accessMode = Objects.requireNonNull(accessMode);
	}

	@Override
	public String getAuthority() {
		// The access mode is not part of the authority string. The same privilege under two modes
		// therefore gives equal strings but unequal objects.
		return SpringSecurityAuthenticationProcessor.SPRING_SECURITY_PRIV_PREFIX + privilege.name();
	}

	public AccessMode getAccessMode() {
		return accessMode;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PlatformPrivAuthority other && privilege == other.privilege && accessMode == other.accessMode;
	}

	@Override
	public int hashCode() {
		return Objects.hash(privilege, accessMode);
	}

	@Override
	public String toString() {
		// Shows the access mode as well: PRIV_ plus the privilege name, then the mode in
		// parentheses.
		return getAuthority() + "(" + accessMode + ")";
	}
}
