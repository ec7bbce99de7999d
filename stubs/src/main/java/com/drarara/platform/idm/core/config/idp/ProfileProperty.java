// Stand-in for the platform's IDM module: the user profile properties an IdP may fill.
package com.drarara.platform.idm.core.config.idp;

public enum ProfileProperty {
    FIRST_NAME, LAST_NAME, EMAIL
}
