/*
 * Static helpers that translate between platform roles and privileges and Spring Security
 * authority lists, and read the profile and locale from a login. Roles become authorities prefixed
 * with ROLE_, and privileges become PlatformPrivAuthority entries. createAuthorityList builds such
 * a list, and extractRoles and extractPrivs read one back into plain strings.
 */
package com.drarara.platform.accessmgmt.adapters.idm;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.drarara.platform.idm.core.config.idp.ProfileProperty;
import com.drarara.platform.idm.core.xdmrole.AccessMode;
import com.drarara.platform.idm.core.xdmrole.GrantedPrivileges;
import com.drarara.platform.idm.core.xdmrole.PrivilegeType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;

public class SpringSecurityAuthenticationProcessor {

  public static final String SPRING_SECURITY_ROLE_PREFIX = "ROLE_";
  public static final String SPRING_SECURITY_PRIV_PREFIX = "PRIV_";

  /**
   * Not instantiable; all members are static.
   */
  private SpringSecurityAuthenticationProcessor() {
  }

  /**
   * Authorities without the ROLE_ prefix are ignored and the prefix is stripped, so ROLE_admin
   * gives admin. Duplicates collapse in the returned set.
   */
  public static Set<String> extractRoles(Collection<? extends GrantedAuthority> authorities) {
    final Set<String> roles = new HashSet<>();
    for (final String authority : AuthorityUtils.authorityListToSet(authorities)) {
      if (authority.startsWith(SPRING_SECURITY_ROLE_PREFIX)) {
        roles.add(authority.substring(SPRING_SECURITY_ROLE_PREFIX.length()));
      }
    }
    return roles;
  }

  /**
   * Only PlatformPrivAuthority instances count. The first five characters are cut off by length,
   * without checking them, and the access mode name is appended. For example, PRIV_ABC with a mode
   * named M gives ABC(M).
   */
  public static Set<String> extractPrivs(Collection<? extends GrantedAuthority> authorities) {
    final Set<String> privs = new HashSet<>();
    for (final GrantedAuthority authority : authorities) {
      if (authority instanceof PlatformPrivAuthority) {
        privs.add(authority.getAuthority().substring(SPRING_SECURITY_PRIV_PREFIX.length()) + "(" + ((PlatformPrivAuthority) authority).getAccessMode().name() + ")");
      }
    }
    return privs;
  }

  public static ImmutableMap<ProfileProperty, Object> extractProfile(Authentication authentication) {
    // Returns an empty map unless the principal is an IdmUserDetails, so callers never receive
    // null.
    return authentication.getPrincipal() instanceof final IdmLdapUserDetailsMapper.IdmUserDetails userDetails ?
        userDetails.getIdpUserProfile() :
        ImmutableMap.of();
  }

  /**
   * Falls back to the JVM default locale when details is not an IdmDetails, which includes null.
   */
  public static Locale extractLocale(Object details) {
    if (details instanceof IdmDetails idmDetails) {
      return idmDetails.getLocale();
    }
    return Locale.getDefault();
  }

  /**
   * Privileges whose access mode does not allow read access are left out, so they produce no
   * authority at all.
   */
  private static List<GrantedAuthority> createAuthorityList(final Map<PrivilegeType, AccessMode> privileges) {
    final List<GrantedAuthority> grantedAuthorities = new ArrayList<>();
    for (final Map.Entry<PrivilegeType, AccessMode> entry : privileges.entrySet()) {
      if (entry.getValue().allowsReadAccess()) {
        grantedAuthorities.add(new PlatformPrivAuthority(entry.getKey(), entry.getValue()));
      }
    }
    return grantedAuthorities;
  }

  /**
   * Creates an authority list from the specified roles –represented by a set of role names– and privileges
   */
  public static List<GrantedAuthority> createAuthorityList(Set<String> roles, GrantedPrivileges privileges) {
    // Role authorities come first, then privilege authorities, in an immutable list. An empty role
    // set yields only the privileges.
    return ImmutableList.<GrantedAuthority>builder()
        .addAll(AuthorityUtils.createAuthorityList(
            roles.stream()
                .map((r) -> SPRING_SECURITY_ROLE_PREFIX + r)
                .toArray(String[]::new)))
        .addAll(createAuthorityList(privileges.toMap()))
        .build();
  }
}
