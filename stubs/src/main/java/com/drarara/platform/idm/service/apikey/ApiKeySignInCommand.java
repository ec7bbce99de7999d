// Stand-in for the platform's IDM module: an API key presented by a request.
package com.drarara.platform.idm.service.apikey;

public record ApiKeySignInCommand(String apiKeyToken, String requestOrigin, String requestedUri) {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String apiKeyToken;
        private String requestOrigin;
        private String requestedUri;

        public Builder apiKeyToken(String value) {
            apiKeyToken = value;
            return this;
        }

        public Builder requestOrigin(String value) {
            requestOrigin = value;
            return this;
        }

        public Builder requestedUri(String value) {
            requestedUri = value;
            return this;
        }

        public ApiKeySignInCommand build() {
            return new ApiKeySignInCommand(apiKeyToken, requestOrigin, requestedUri);
        }
    }
}
