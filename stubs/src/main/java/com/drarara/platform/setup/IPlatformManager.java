// Stand-in for the platform's setup module: the platform manager service.
package com.drarara.platform.setup;

public interface IPlatformManager {
    PlatformManagerSetupInfo getSetupInfo();
}
