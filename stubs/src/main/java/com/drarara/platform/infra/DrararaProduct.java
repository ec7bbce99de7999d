// Stand-in for the platform's product information: platform mode is the system property
// drarara.dmInPlatform.
package com.drarara.platform.infra;

public final class DrararaProduct {
    private DrararaProduct() {
    }

    public static boolean dmInPlatform() {
        return Boolean.getBoolean("drarara.dmInPlatform");
    }
}
