/*
 * Holds what the login page needs to render one SSO button: the form action URL plus the label,
 * icon and color.
 */
package com.drarara.platform.accessmgmt.login;

public class LoginPageConfig {
	private String action=null;
	private final String ssoLabel;
	private final String ssoIcon;
	private final String ssoColor;
	
	/**
	 * Package-private, so only classes in this package, such as LoginPageConfigFactory, create
	 * instances.
	 */
	LoginPageConfig(String url, String ssoLabel,String ssoIcon,String ssoColor) {
		action = url;
		this.ssoLabel = ssoLabel;
		this.ssoIcon = ssoIcon;
		this.ssoColor = ssoColor;
	}
	
	public String getSsoLabel() {
		return ssoLabel;
	}
	
	public String getSsoIcon() {
		return ssoIcon;
	}
	
	public String getSsoColor() {
		return ssoColor;
	}
	
	public String getAction() {
		return action;
	}
}
