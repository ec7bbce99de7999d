// Stand-in for the platform's IDM module: a login with the internal IdP's user and password.
package com.drarara.platform.idm.service.login.command;

import java.util.Locale;

public record InternalIdPLoginUserCommand(String username, String password, Locale browserLocale) {
    public static InternalIdPLoginUserCommand create(String username, String password, Locale browserLocale) {
        return new InternalIdPLoginUserCommand(username, password, browserLocale);
    }
}
