/*
 * Declares an empty class with no fields or methods.
 */
package com.drarara.platform.accessmgmt.adapters.spring;

public class WhiteboardResourceService {

}
