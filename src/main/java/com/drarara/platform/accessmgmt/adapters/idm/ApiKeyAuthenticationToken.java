package com.drarara.platform.accessmgmt.adapters.idm;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * An API key presented by a REST request, then, once signed in, the key's user with its authorities.
 * Both keep the origin and the URI of the request.
 */
public class ApiKeyAuthenticationToken extends AbstractAuthenticationToken {

	private final String name;
	private final String remoteAddress;
	private final String requestUri;

	/**
	 * An unauthenticated token carrying the API key as its name.
	 */
	public ApiKeyAuthenticationToken(String apiKey, String remoteAddress, String requestUri) {
		super(null);
		this.name = apiKey;
		this.remoteAddress = remoteAddress;
		this.requestUri = requestUri;
	}

	/**
	 * An authenticated token of the key's user.
	 */
	public ApiKeyAuthenticationToken(String userName, String remoteAddress, String requestUri, Collection<GrantedAuthority> authorities) {
		super(authorities);
		this.name = userName;
		this.remoteAddress = remoteAddress;
		this.requestUri = requestUri;
		setAuthenticated(true);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Object getCredentials() {
		return null;
	}

	@Override
	public Object getPrincipal() {
		return name;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public String getRequestUri() {
		return requestUri;
	}
}
