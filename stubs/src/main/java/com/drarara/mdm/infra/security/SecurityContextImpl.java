// Stand-in for the platform's legacy security module: a plain security context.
package com.drarara.mdm.infra.security;

public class SecurityContextImpl implements SecurityContext {
    private UserAuth userAuth;

    @Override
    public UserAuth getUserAuth() {
        return userAuth;
    }

    @Override
    public void setUserAuth(UserAuth userAuth) {
        this.userAuth = userAuth;
    }
}
