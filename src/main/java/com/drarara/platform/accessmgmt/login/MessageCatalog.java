/*
 * Supplies localized text for the login, logout and error pages in one locale given at
 * construction, from the Messages bundle. HTTP statuses arrive as strings, and
 * getHttpStatusDescription, getLogRefPageContent and getErrorPageLink parse them with
 * Integer.parseInt, which throws on non-numeric input. Only getLogRefPageContent logs, pairing a
 * random reference with the error.
 */
package com.drarara.platform.accessmgmt.login;

import com.drarara.platform.accessmgmt.login.i18n.Messages;

import jakarta.servlet.http.HttpServletResponse;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.ReasonPhraseCatalog;
import org.apache.http.impl.EnglishReasonPhraseCatalog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageCatalog {

	private static final Logger LOGGER = LoggerFactory.getLogger(MessageCatalog.class);

	private Locale locale;
	private ReasonPhraseCatalog catalog = EnglishReasonPhraseCatalog.INSTANCE;
	private static final String LINK_FORMAT = "<a href=\"{0}\"><button class=\"mdl-button mdl-button--colored mdl-button--raised mdl-js-button mdl-js-ripple-effect sem-button--fullwidth\">{1}</button></a>";

	public MessageCatalog(Locale pLocale) {
		locale = pLocale;
	}

	/**
	 * Only 401 has a localized title. Other codes read like "404 Not Found", using the reason
	 * phrase from the English catalog.
	 */
	public String getHttpStatusDescription(String status) {
		int code = Integer.parseInt(status);
		switch (code) {
			case HttpServletResponse.SC_UNAUTHORIZED: return Messages.getString("JspPage_Title_" + status, locale);
			default:  return status+" "+catalog.getReason(code, locale);
		}
	}

	/**
	 * A status with no content key of its own falls back to the 500 text.
	 */
	public String getErrorPageContent(String pStatus) {
		String content = "JspPage_Content_" + pStatus;
		if (!Messages.containsKey(content, locale)) {
			return Messages.getString("JspPage_Content_500", locale);
		}
		return Messages.getString(content, locale);
	}

	/**
	 * 401, 403 and 404 return empty text and are not logged. Any other status logs the exception
	 * under a fresh UUID and shows that UUID to the user, so a report can be matched to the log
	 * line.
	 */
	public String getLogRefPageContent(String status, Throwable exception) {
		int code = Integer.parseInt(status);
		if (code == HttpServletResponse.SC_FORBIDDEN
				|| code == HttpServletResponse.SC_NOT_FOUND
				|| code == HttpServletResponse.SC_UNAUTHORIZED) {
			return "";
		} else {
			//We want to log the status besides the UUID.
			String logRef = UUID.randomUUID().toString();
			LOGGER.error("Error status is '{}' (logRef={})", code, logRef, exception);
			return Messages.getString("JspPage_Content_LogRef", locale, logRef);
		}
	}

	public String getErrorTitle() {
		return Messages.getString("JspPage_ErrorTitle", locale);
	}

	public String getLoginTitle() {
		return Messages.getString("JspPage_LoginTitle", locale);
	}

	public String getLogoutPageContent() {
		return Messages.getString("JspPage_LogoutContent", locale);
	}

	public String getLogoutTitle() {
		return Messages.getString("JspPage_LogoutTitle", locale);
	}

	public String getLoginSignIn() {
		return Messages.getString("JspPage_LoginSignIn", locale);
	}

	public String getLoginUsername() {
		return Messages.getString("JspPage_LoginUsername", locale);
	}

	public String getLoginPassword() {
		return Messages.getString("JspPage_LoginPassword", locale);
	}

	public String getSetupToken() {
		return Messages.getString("JspPage_SetupToken", locale);
	}

	/**
	 * "FAILURE" and "LIMIT" have their own texts, and any other value gets the default one. A null
	 * errorType throws in the string switch.
	 */
	public String getLoginFailedMessage(String errorType) {
		switch (errorType) {
		case "FAILURE":
			return Messages.getString("JspPage_LoginFailedMessage", locale);
		case "LIMIT":
			return Messages.getString("JspPage_LoginLimitMessage", locale);
		default:
			return Messages.getString("JspPage_LoginDefaultMessage", locale);
		}
	}

	/**
	 * Example: upgrade true reads the key "JspPage_NoSetupTokenUpgrade".
	 */
	public String getNoSetupTokenMessage(boolean upgrade) {
		return Messages.getString("JspPage_NoSetupToken" + (upgrade ? "Upgrade" : ""), locale);
	}

	public String getSetupRequiredMessage(boolean upgrade) {
		return Messages.getString("JspPage_SetupRequired" + (upgrade ? "Upgrade" : ""), locale);
	}

	/**
	 * Builds a button link: 401 leads to the context root to sign in, 403 to context + "/logout"
	 * to reload, 404 to the context root as home. Other codes give null. Example: context "/app"
	 * with "403" links to "/app/logout".
	 */
	public String getErrorPageLink(String context, String status) {
		int code = Integer.parseInt(status);
		switch (code) {
			case HttpServletResponse.SC_UNAUTHORIZED: return MessageFormat.format(LINK_FORMAT, context, getLoginTitle());
			case HttpServletResponse.SC_FORBIDDEN: return MessageFormat.format(LINK_FORMAT, context+"/logout", Messages.getString("JspPage_Reload", locale));
			case HttpServletResponse.SC_NOT_FOUND: return MessageFormat.format(LINK_FORMAT, context, Messages.getString("JspPage_Home", locale));
		}
		return null;
	}
}
