/*
 * Resolves localized message strings from one resource bundle through a shared
 * LocalizationSupport, with optional format arguments and a check for whether a key exists.
 */
package com.drarara.platform.accessmgmt.login.i18n;

import com.drarara.commons.util.i18n.LocalizationSupport;

import java.util.Locale;

public class Messages {

	/**
	 * One instance, loaded through this class's own class loader, serves every static lookup
	 * below.
	 */
	private static final LocalizationSupport
		sLocalizationSupport = new LocalizationSupport("com.drarara.platform.accessmgmt.login.i18n.messages", Messages.class.getClassLoader() ) ;
	
	
	/**
	 * Passes an empty argument array, so the message is returned without any arguments filled in.
	 */
	public static String getString( String pKey, Locale pLocale ) {
		return sLocalizationSupport.getMessage( pKey, new Object[]{}, pLocale ) ;
	}

	public static String getString( String pKey, Locale pLocale, Object... pArgs ) {
		return sLocalizationSupport.getMessage( pKey, pArgs, pLocale );
	}
	
	
	public static boolean containsKey(String key, Locale locale) {
		return sLocalizationSupport.containsMessageID(key, locale) ;
	}
}
