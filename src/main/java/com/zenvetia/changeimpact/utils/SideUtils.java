/*
 * Declares an empty utility class with no fields or methods.
 */
package com.zenvetia.changeimpact.utils;

public class SideUtils {
}
