/*
 * Configures CORS for Spring Security from the corsAllowOrigins system property, read each time
 * customize runs. When the property is set, one configuration covers every path: all methods, ETag
 * exposed to scripts, credentials allowed and the listed origins. Without the property, CORS
 * support is disabled.
 */
package com.drarara.platform.accessmgmt.config;

import com.google.common.collect.ImmutableList;
import com.drarara.commons.util.lang.SystemProperties;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.http.HttpHeaders;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.CorsConfigurer;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;

public class CorsConfig implements Customizer<CorsConfigurer<HttpSecurity>> {
	private static final String ALLOW_ORIGINS_PROPERTY = "corsAllowOrigins";

	private static final List<String> EXPOSE_HEADERS = ImmutableList.of(HttpHeaders.ETAG);

	@Override
	public void customize(CorsConfigurer<HttpSecurity> t) {

		/*
		 * CORS is enabled only when allowed origins are configured
		 */
		String allowOrigins = SystemProperties.stringProp(ALLOW_ORIGINS_PROPERTY);
		
		if (allowOrigins != null) {
			CorsConfiguration configuration = new CorsConfiguration();
			configuration.setAllowedMethods(Collections.singletonList("*"));
			configuration.setExposedHeaders(EXPOSE_HEADERS);
			// applyPermitDefaultValues only fills values still unset, such as allowed headers, so
			// the methods set above are kept.
			configuration.applyPermitDefaultValues();
			// Origins may be separated by any run of commas, semicolons or spaces, so "x, y;z"
			// gives three origins.
			configuration.setAllowedOrigins(Arrays.stream(allowOrigins.split("[,; ]+")).collect(Collectors.toList()));
			configuration.setAllowCredentials(true);
			
			UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
			source.registerCorsConfiguration("/**", configuration);
			t.configurationSource(source);
			
		} else {
			t.disable();
		}
	}

}
