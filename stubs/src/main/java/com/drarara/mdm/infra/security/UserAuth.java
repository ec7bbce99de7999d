// Stand-in for the platform's legacy security module: a user and its roles.
package com.drarara.mdm.infra.security;

import com.google.common.collect.ImmutableSet;

public record UserAuth(String getUserName, ImmutableSet<String> getRoles) {
    public static UserAuth create(String userName, ImmutableSet<String> roles) {
        return new UserAuth(userName, roles);
    }
}
