package com.drarara.platform.accessmgmt.adapters.idm;

import java.util.Locale;

/**
 * Contains information collected in the HTTP request or session.
 * They are saved in the {@link org.springframework.security.core.Authentication#getDetails()} upon authentication to be used
 * by the authentication providers later.
 */
public interface IdmDetails {

	/**
	 * @return the name of the IDP used for the authentication.
	 */
	String getIdPName();

	/**
	 * @return the locale used for the HTTP session.
	 */
	Locale getLocale();

	/**
	 * @return the caller's IP address.
	 */
	String getIpAddress();

}
