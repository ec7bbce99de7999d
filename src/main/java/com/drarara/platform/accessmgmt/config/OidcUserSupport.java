/*
 * Defines how roles and profile properties are extracted from an authenticated OIDC user, returned
 * as a set and a map.
 */
package com.drarara.platform.accessmgmt.config;

import com.drarara.platform.idm.core.config.idp.ProfileProperty;

import java.util.Map;
import java.util.Set;

import org.springframework.security.oauth2.core.oidc.user.OidcUser;

public interface OidcUserSupport {
	Set<String> getRoles(OidcUser oauth2Principal);
	
	Map<ProfileProperty, Object> getUserProfile(OidcUser oauth2Principal);
}
