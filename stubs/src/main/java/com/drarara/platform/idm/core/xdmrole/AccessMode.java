// Stand-in for the platform's IDM module: how far a privilege is granted.
package com.drarara.platform.idm.core.xdmrole;

public enum AccessMode {
    NONE, READ, READ_WRITE;

    public boolean allowsReadAccess() {
        return this != NONE;
    }
}
