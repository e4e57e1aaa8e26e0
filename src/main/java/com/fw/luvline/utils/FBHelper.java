/*
 * Declares an empty utility class with no fields or methods.
 */
package com.fw.luvline.utils;

public class FBHelper {
}
