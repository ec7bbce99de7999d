// Stand-in for the platform's IDM module: the result of an IdP test, to be kept.
package com.drarara.platform.idm.service.login.command;

import com.drarara.platform.idm.core.idptest.LoginTestResult;

public record LogIdPTestCommand(String externalIdpName, LoginTestResult result) {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String externalIdpName;
        private LoginTestResult result;

        public Builder externalIdpName(String value) {
            externalIdpName = value;
            return this;
        }

        public Builder result(LoginTestResult value) {
            result = value;
            return this;
        }

        public LogIdPTestCommand build() {
            return new LogIdPTestCommand(externalIdpName, result);
        }
    }
}
