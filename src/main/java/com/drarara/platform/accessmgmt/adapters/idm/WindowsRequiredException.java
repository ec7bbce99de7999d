/*
 * Unchecked exception signalling that Windows authentication was requested on a server not running
 * Windows; it always carries one fixed message.
 */
package com.drarara.platform.accessmgmt.adapters.idm;

public class WindowsRequiredException extends RuntimeException {

  private static final String WINDOWS_REQUIRED_MESSAGE =
      "Using Windows Authentication requires that the Drarara xDM be installed on a server running a Windows operating system.";

  public WindowsRequiredException() {
    super(WINDOWS_REQUIRED_MESSAGE);
  }

}
