// Stand-in for the platform's IDM module: the image and message of the login page.
package com.drarara.platform.idm.core.config.loginpage;

public record LoginPageBranding(String imageUrl, String message) {
    public static LoginPageBranding nullBranding() {
        return new LoginPageBranding(null, null);
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getMessage() {
        return message;
    }
}
