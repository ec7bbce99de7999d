// Stand-in for the platform's setup module: what the platform still needs to set up.
package com.drarara.platform.setup;

public record PlatformManagerSetupInfo(boolean requiresIdmInitialSetup, boolean requiresUpgrade) {
}
