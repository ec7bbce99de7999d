// Stand-in for the platform's IDM module: an API key that does not sign in.
package com.drarara.platform.idm.service.apikey;

public class ApiKeySignInException extends Exception {
    public ApiKeySignInException(String message) {
        super(message);
    }
}
