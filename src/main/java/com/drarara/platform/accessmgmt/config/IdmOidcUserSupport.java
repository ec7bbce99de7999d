/*
 * Reads roles and profile data from an OIDC user according to one IdP's settings. getRoles looks
 * up the configured roles claim and accepts a collection, an array or a delimited string. It
 * returns an empty set when no claim is configured or present. getUserProfile copies each
 * configured property into an EnumMap, following dotted names through nested maps and skipping
 * missing values.
 */
package com.drarara.platform.accessmgmt.config;

import com.google.common.base.Preconditions;
import com.drarara.platform.idm.core.config.idp.ProfileProperty;
import com.drarara.platform.idm.service.login.data.OidcIdPSettingsData;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.security.oauth2.core.oidc.user.OidcUser;

public class IdmOidcUserSupport implements OidcUserSupport {
	private final OidcIdPSettingsData settings;

	public IdmOidcUserSupport(OidcIdPSettingsData settings) {
		this.settings = Preconditions.checkNotNull(settings);
	}

	@Override
	public Set<String> getRoles(OidcUser oidcUser) {
		Set<String> idpRoles = new HashSet<>();
		if (settings.userRolesClaimData() == null) {
			return idpRoles;
		}
		
		Object roles = oidcUser.getAttribute(settings.userRolesClaimData().claimName());
		if(roles==null) {
			return idpRoles;
		}
		
		if(roles instanceof Collection) {
			// The collection is added as is, while array elements below go through String.valueOf,
			// so an array of 1 and 2 yields the strings "1" and "2".
			idpRoles.addAll((Collection<String>)roles);
		}
		else if(roles.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(roles); i++) {
				String role = String.valueOf(Array.get(roles, i));
				idpRoles.add(role);
			}
		}
		else if(roles instanceof String){
			String delimiter = Preconditions.checkNotNull(settings.userRolesClaimData().stringDelimiter(), "delimiter is required");
			// The delimiter is a regular expression for String.split, so "," turns "admin,user"
			// into admin and user, and trailing empty pieces are dropped.
			String[] roleArray = ((String)roles).split(delimiter);
			Collections.addAll(idpRoles, roleArray);
		}
		else {
			throw new IllegalStateException("unsupported attribute for roles "+ roles);
		}

		return idpRoles;
	}
	
	@Override
	public Map<ProfileProperty, Object> getUserProfile(OidcUser oidcUser) {
		Map<ProfileProperty, Object> idpUserProfile = new EnumMap<>(ProfileProperty.class);

		settings.userProfileProperties().forEach(p -> {
			if (p.idpPropertyName().contains(".")) {
				// the property is nested in the user attributes
				// we need to find it
				String[] simpleProps = p.idpPropertyName().split(Pattern.quote("."));
				Object value = oidcUser.getAttribute(simpleProps[0]);
				for (int i = 1; i < simpleProps.length; i++) {
					if(value instanceof Map) {
						value = ((Map)value).get(simpleProps[i]);
					} else {
						value = null;
					}
				}
				if (value != null) {
					idpUserProfile.put(p.profileProperty(), value);
				}
			} else {
				// property is a top-level user attribute
				Object value = oidcUser.getAttribute(p.idpPropertyName());
				if (value != null) {
					idpUserProfile.put(p.profileProperty(), value);
				}
			}

		});
		
		return idpUserProfile;
	}

}
