/*
 * Declares an empty class with no fields or methods.
 */
package com.gardatia.local.utils;

public class GoogleUtils {
}
