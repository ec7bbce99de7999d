// Stand-in for the platform's legacy security module: the security context of a thread.
package com.drarara.mdm.infra.security;

public interface SecurityContext {
    UserAuth getUserAuth();

    void setUserAuth(UserAuth userAuth);
}
