// Stand-in for the platform's IDM module: an API key past its expiry.
package com.drarara.platform.idm.service.apikey;

public class ApiKeyExpiredException extends ApiKeySignInException {
    public ApiKeyExpiredException(String message) {
        super(message);
    }
}
