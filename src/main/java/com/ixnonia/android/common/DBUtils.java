/*
 * Declares a public class that has no fields or methods.
 */
package com.ixnonia.android.common;

public class DBUtils {
}
