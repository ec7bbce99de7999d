// Stand-in for the platform's IDM module: which IdP attribute fills which profile property.
package com.drarara.platform.idm.service.login.data;

import com.drarara.platform.idm.core.config.idp.ProfileProperty;

public record IdPUserProfilePropertyData(String idpPropertyName, ProfileProperty profileProperty) {
}
