/*
 * Static helpers that a login page calls to decide what to render: the SSO buttons, the branding
 * image and message, whether to hide the password form, and whether setup or upgrade is pending.
 * Services are looked up again on every call from OSGi Blueprint containers through
 * ConfigurationHelper. When the access-management container is missing, methods fall back to an
 * empty list, a default, null or false. The bootstrap property xdm.idm.availableidps, when it
 * yields a list, limits which identity providers are offered. Button text, icon and color are
 * HTML-escaped before they reach LoginPageConfig.
 */
package com.drarara.platform.accessmgmt.login;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.drarara.mdm.platform.images.ImageRepository;
import com.drarara.mdm.platform.images.ImageUtils;
import com.drarara.platform.accessmgmt.setup.SetupToken;
import com.drarara.platform.config.ConfigurationSource;
import com.drarara.platform.idm.core.config.loginpage.LoginPageBranding;
import com.drarara.platform.idm.service.login.IdentityManagementQueryService;
import com.drarara.platform.idm.service.login.data.AuthenticationConfigData;
import com.drarara.platform.idm.service.login.data.IdPSettingsData;
import com.drarara.platform.management.config.ConfigurationHelper;
import com.drarara.platform.setup.IPlatformManager;
import com.drarara.platform.setup.PlatformManagerSetupInfo;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringEscapeUtils;
import org.osgi.service.blueprint.container.BlueprintContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginPageConfigFactory {
	private static final String AVAILABLE_IDPS_BOOTSTRAP_PROPERTY_NAME = "xdm.idm.availableidps";
	private static final String DEFAULT_ACTION = "/login";
	private static final Logger LOGGER =
			LoggerFactory.getLogger(LoginPageConfigFactory.class);
	private LoginPageConfigFactory() {

	}
	
	/**
	 * idpName must be a key of idPSettingsByIdPName. Callers take it from the name lists of the
	 * same configData.
	 */
	private static LoginPageConfig getLoginPageConfig(String idpName, AuthenticationConfigData configData, ImageRepository imageRepository) {
		IdPSettingsData settings = configData
				.idPSettingsByIdPName()
				.get(idpName);
		
		// The icon URL is escaped before getImage runs, so an empty icon still resolves to the
		// built-in default picture.
		return new LoginPageConfig(
				getRedirectUrl(idpName, settings),
				StringEscapeUtils.escapeHtml4(settings.loginButtonData().buttonLabel()),
				getImage(StringEscapeUtils.escapeHtml4(settings.loginButtonData().buttonIconUrl()), imageRepository),
				StringEscapeUtils.escapeHtml4(settings.loginButtonData().buttonColor())
		);
	}
	
	/**
	 * A requested idp that is allowed yields only that provider if it is a tested external SSO
	 * provider, else an empty list. With no idp, or one outside the available list, every SSO
	 * provider is listed in order of appearance, filtered by the available list.
	 */
	public  static List<LoginPageConfig> getLoginPageConfigs(Optional<String> idp)  {
		// A null list means the property gave nothing and is treated as no restriction.
		List<String> availableIdPs = availableIdPs();
		ServiceList serviceList = getServiceList();
		if (serviceList == null) {
			return Collections.emptyList();
		}
		List<LoginPageConfig> list = new ArrayList<>();
		AuthenticationConfigData configData = serviceList
				.getAuthenticationQueryService().authenticationConfigData();
		
		// Example: available ["a","b"] and idp "c" skips this branch, so the page shows all SSO
		// buttons for a and b instead of one for c.
		if (idp.isPresent() && (availableIdPs == null || availableIdPs.contains(idp.get()))) {
			if (configData.ssoBasedTestedExternalIdPNames().contains(idp.get())) {
				return Collections.singletonList(getLoginPageConfig(idp.get(), configData, serviceList.getImageRepository()));
			} else {
				return list;
			}
		} else {
			// Example: order ["a","b","c"] with available ["c","a"] yields buttons for a then c,
			// since the order comes from configData and not from the property.
			for (String idpName : configData.ssoBasedIdPNamesInOrderOfAppearance()) {
				if (availableIdPs != null && !availableIdPs.contains(idpName)) {
					continue;
				}
				list.add(getLoginPageConfig(idpName, configData, serviceList.getImageRepository()));
			}
			return list;
		}
	}
	
	/**
	 * Returns defaultImageUrl when branding lookup throws or the resolved URL is null. With the
	 * container present, an empty branding URL becomes the inline default picture.
	 */
	public static String getLoginPageImageUrl(String defaultImageUrl) {
		String imageUrl;
		try {
			imageUrl = StringEscapeUtils.escapeHtml4(loginPageBranding().getImageUrl());
			ServiceList serviceList = getServiceList();
			if (imageUrl != null && serviceList != null) {
				// getImage can return null when publicImageUrl fails, and the final line maps that
				// to the default.
				imageUrl = getImage(imageUrl, serviceList.imageRepository);
			}
		}
		catch (Exception e) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("exception while retrieving login page url", e);
			}
			return defaultImageUrl;
		}
		return imageUrl == null ? defaultImageUrl : imageUrl;
	}
	
	@Nullable
	public static String getLoginPageMessage() {
		String message;
		try {
			message = StringEscapeUtils.escapeHtml4(loginPageBranding().getMessage());
		}
		catch (Exception e) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("exception while retrieving login page message", e);
			}
			return null;
		}
		return message;
	}
	
	/**
	 * nullBranding stands in when the container is absent, so callers need no null check on the
	 * branding itself.
	 */
	private static LoginPageBranding loginPageBranding() {
		ServiceList serviceList = getServiceList();
		return serviceList != null ? serviceList.identityManagementQueryService.loginPageBranding()
				: LoginPageBranding.nullBranding();
	}
	
	/**
	 * Null or empty input gives a base64 data URI of the default login-account.png. Otherwise the
	 * image is resolved through the repository, and a failure is logged and returns null.
	 */
	private static String getImage(String image, ImageRepository repository) {
		if (Strings.isNullOrEmpty(image)) {
			return "data:image/png;base64, "+Base64.getEncoder().encodeToString(repository
		    		.selectImageContent("default", "login-account.png"));
		}
		
		try {
			return ImageUtils.publicImageUrl(image, repository);
		} catch (Exception e) {
			LOGGER.warn("Exception while getting image {}", image, e);
			return null;
		}
	}
	
	/**
	 * The paths are relative, with no leading slash, and match Spring Security's default OAuth2
	 * and SAML2 login start endpoints keyed by the provider name.
	 */
	private static String getRedirectUrl(String idpName, IdPSettingsData settings) {
		switch (settings.idPType()) {
		case OIDC:
			return "oauth2/authorization/" + idpName;
		case SAML:
			return "saml2/authenticate/" + idpName;
		case WAFFLE:
			return "waffle";
		default:
			// Any other provider type aborts the whole getLoginPageConfigs call with this
			// exception.
			throw new IllegalStateException("not supported " + settings);
		}
	}
	
	/**
	 * A setup token exists exactly when SetupToken.Companion.get returns instead of throwing
	 * IllegalStateException.
	 */
	public static boolean isSetupTokenConfigured() {
		try {
			SetupToken.Companion.get();
			return true;
		} catch(IllegalStateException ise) {
			return false;
		}
	}

	/**
	 * Missing setup info counts as setup required, but a missing product container gives false.
	 */
	public static boolean isIdmSetupRequired() {
		BlueprintContainer container = blueprintContainer("com.drarara.platform.product");
		if (container != null) {
			IPlatformManager manager = (IPlatformManager) container
					.getComponentInstance("platformManager");
			PlatformManagerSetupInfo setupInfo = manager.getSetupInfo();
			if (setupInfo == null || setupInfo.requiresIdmInitialSetup()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unlike isIdmSetupRequired, missing setup info here means no upgrade.
	 */
	public static boolean isUpgradeRequired() {
		BlueprintContainer container = blueprintContainer("com.drarara.platform.product");
		if (container != null) {
			IPlatformManager manager = (IPlatformManager) container
					.getComponentInstance("platformManager");
			PlatformManagerSetupInfo setupInfo = manager.getSetupInfo();
			if (setupInfo != null && setupInfo.requiresUpgrade()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Example: context path "/app" gives "/app/login".
	 */
	public static String getDefaultFormAction(HttpServletRequest request) {
		return request.getContextPath()+DEFAULT_ACTION;
	}

	/**
	 * True tells the page to hide the username and password form. With an idp it is true only for
	 * a tested external SSO provider. Without one it is true when no form-based provider exists or
	 * none is in the available list, e.g. form ["internal"] with available ["sso1"].
	 */
	public static boolean isNoForm(Optional<String> idp) {
		ServiceList list = getServiceList();
		List<String> availableIdPs = availableIdPs();
		if (list != null) {
			AuthenticationConfigData authenticationConfigData = list
					.getAuthenticationQueryService().authenticationConfigData();
			
			if(idp.isPresent()) {
				return authenticationConfigData.ssoBasedTestedExternalIdPNames().contains(idp.get());
			} else {
				return availableIdPs == null 
						? authenticationConfigData.formBasedIdPNamesInOrderOfAuthnSequence().isEmpty() 
								: authenticationConfigData.formBasedIdPNamesInOrderOfAuthnSequence()
								.stream()
								.noneMatch(availableIdPs::contains);
			}
		}
		// Without the access-management container the form is always shown.
		return false;
	}

	/**
	 * Bundles the two services resolved from one container lookup. checkNotNull makes construction
	 * throw NullPointerException if either component resolves to null.
	 */
	private static class ServiceList {
		private final IdentityManagementQueryService identityManagementQueryService;
		private final ImageRepository imageRepository;
		
		private ServiceList(
				IdentityManagementQueryService identityManagementQueryService,
				ImageRepository imageRepository) {
			this.identityManagementQueryService = Preconditions.checkNotNull(identityManagementQueryService);
			this.imageRepository = Preconditions.checkNotNull(imageRepository);
		}
		
		public IdentityManagementQueryService getAuthenticationQueryService() {
			return identityManagementQueryService;
		}
		
		public ImageRepository getImageRepository() {
			return imageRepository;
		}
	}

	/**
	 * Returns null only when the container is absent, which every caller checks before use.
	 */
	private static ServiceList getServiceList() {
		BlueprintContainer container = blueprintContainer("com.drarara.platform.accessmgmt");
		if (container != null) {
			IdentityManagementQueryService identityManagementQueryService = 
		(IdentityManagementQueryService) 
		container.getComponentInstance("idmIdentityManagementQueryService");
		ImageRepository imageRepository = (ImageRepository) container.getComponentInstance("imageRepository");
			return
			new ServiceList(
					identityManagementQueryService,
					imageRepository
			);
		}
		return null;
	}

	public static List<String> availableIdPs() {
		return getBootstrapConfig()
			.getStringListProperty(AVAILABLE_IDPS_BOOTSTRAP_PROPERTY_NAME, ",");
	}
	
	/**
	 * Without the container the empty configuration is used.
	 */
	private static ConfigurationSource getBootstrapConfig() {
		BlueprintContainer container = blueprintContainer("com.drarara.platform.accessmgmt");
		return container != null
				? (ConfigurationSource) container.getComponentInstance("configSource")
				: ConfigurationSource.EMPTY_CONFIGURATION;
	}

	private static BlueprintContainer blueprintContainer(String bundleString) {
		return ConfigurationHelper.instance().getOsgiManager().getBlueprintContainer(bundleString);
	}

}
