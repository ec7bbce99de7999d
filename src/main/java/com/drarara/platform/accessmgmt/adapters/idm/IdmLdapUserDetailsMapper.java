/*
 * Builds Spring Security user details from an LDAP directory entry and also captures selected
 * entry attributes as an identity-provider profile. mapUserFromContext reads each configured
 * attribute into an immutable map, lets the stock LdapUserDetailsMapper build the standard user,
 * then wraps that user together with the map. The two nested classes forward every standard
 * accessor to the wrapped user, and the LDAP variant adds the distinguished name and credential
 * erasure. Writing a user back to a context goes straight to the stock mapper.
 */
package com.drarara.platform.accessmgmt.adapters.idm;

import com.google.common.collect.ImmutableMap;
import com.drarara.platform.idm.core.config.idp.ProfileProperty;
import com.drarara.platform.idm.service.login.data.IdPUserProfilePropertyData;

import java.util.Collection;

import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.ldap.userdetails.LdapUserDetails;
import org.springframework.security.ldap.userdetails.LdapUserDetailsMapper;
import org.springframework.security.ldap.userdetails.UserDetailsContextMapper;

public class IdmLdapUserDetailsMapper implements UserDetailsContextMapper {

	private final LdapUserDetailsMapper defaultContextMapper = new LdapUserDetailsMapper();
	/**
	 * Each entry pairs a directory attribute name with the profile property it fills; entries are
	 * read in the collection's iteration order.
	 */
	private final Collection<IdPUserProfilePropertyData> profileConfiguration;
	
	public IdmLdapUserDetailsMapper(Collection<IdPUserProfilePropertyData> profileConfiguration) {
		this.profileConfiguration = profileConfiguration;
	}
	
	@Override
	public UserDetails mapUserFromContext(DirContextOperations ctx, String username,
			Collection<? extends GrantedAuthority> authorities) {
		
		final ImmutableMap.Builder<ProfileProperty, Object> idpUserProfileBuilder = ImmutableMap.builder();
		
		// Missing attributes are skipped because ImmutableMap rejects null values. If two entries
		// name the same profile property and both find a value, build() throws
		// IllegalArgumentException for the duplicate key, so the mapping fails.
		profileConfiguration.forEach(p -> {
			final Object value = ctx.getObjectAttribute(p.idpPropertyName());
			if (value!=null) {
				idpUserProfileBuilder.put(p.profileProperty(),value);
			}
		});
		
		final UserDetails defaultUserDetails = defaultContextMapper.mapUserFromContext(ctx, username, authorities);

		// The wrapper type follows the stock result, so callers that test for LdapUserDetails
		// still get one, with its DN available.
		if ( defaultUserDetails instanceof LdapUserDetails ) {
			return new IdmLdapUserDetails((LdapUserDetails)defaultUserDetails, idpUserProfileBuilder.build());
		} else {
			return new IdmUserDetails(defaultUserDetails, idpUserProfileBuilder.build());
		}
	}

	@Override
	public void mapUserToContext(UserDetails user, DirContextAdapter ctx) {
		defaultContextMapper.mapUserToContext(user, ctx);	
	}

	public static class IdmUserDetails implements UserDetails {
		
		protected final UserDetails defaultUserDetails;
		/**
		 * Holds only the attributes that had a value, so a key missing here means the entry had no
		 * such attribute or it was not configured.
		 */
		private ImmutableMap<ProfileProperty, Object> idpUserProfile;
		
		protected IdmUserDetails(UserDetails defaultUserDetails, ImmutableMap<ProfileProperty, Object> idpUserProfile) {
			super();
			this.defaultUserDetails = defaultUserDetails;
			this.idpUserProfile = idpUserProfile;
		}

		public ImmutableMap<ProfileProperty, Object> getIdpUserProfile() {
			return idpUserProfile;
		}
		
		@Override
		public Collection<? extends GrantedAuthority> getAuthorities() {
			return defaultUserDetails.getAuthorities();
		}

		@Override
		public String getPassword() {
			return defaultUserDetails.getPassword();
		}

		@Override
		public String getUsername() {
			return defaultUserDetails.getUsername();
		}

		@Override
		public boolean isAccountNonExpired() {
			return defaultUserDetails.isAccountNonExpired();
		}

		@Override
		public boolean isAccountNonLocked() {
			return defaultUserDetails.isAccountNonLocked();
		}

		@Override
		public boolean isCredentialsNonExpired() {
			return defaultUserDetails.isCredentialsNonExpired();
		}

		@Override
		public boolean isEnabled() {
			return defaultUserDetails.isEnabled();
		}
	}
	
	/**
	 * The casts in this class hold because the constructor accepts only an LdapUserDetails as the
	 * wrapped user.
	 */
	public static class IdmLdapUserDetails extends IdmUserDetails implements LdapUserDetails {
		protected IdmLdapUserDetails(LdapUserDetails defaultUserDetails,
				ImmutableMap<ProfileProperty, Object> idpUserProfile) {
			super(defaultUserDetails, idpUserProfile);
		}

		@Override
		public void eraseCredentials() {
			((LdapUserDetails)defaultUserDetails).eraseCredentials();
		}

		@Override
		public String getDn() {
			return ((LdapUserDetails)defaultUserDetails).getDn();
		}
	}
}
