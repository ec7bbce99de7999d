// Stand-in for the platform's legacy security module: holds the security context of the current
// thread; an empty context when none is set.
package com.drarara.mdm.infra.security;

public final class SecurityContextHolder {
    private static final ThreadLocal<SecurityContext> CONTEXT = ThreadLocal.withInitial(SecurityContextImpl::new);

    private SecurityContextHolder() {
    }

    public static SecurityContext getContext() {
        return CONTEXT.get();
    }

    public static void setContext(SecurityContext context) {
        CONTEXT.set(context);
    }

    public static void clearContext() {
        CONTEXT.remove();
    }
}
