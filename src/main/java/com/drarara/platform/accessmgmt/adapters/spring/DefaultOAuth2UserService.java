package com.drarara.platform.accessmgmt.adapters.spring;

/**
 * The OAuth2 user service handed to the OIDC user service.
 */
public class DefaultOAuth2UserService extends org.springframework.security.oauth2.client.userinfo.DefaultOAuth2UserService {
}
