/*
 * True for null or zero length; a blank string counts as nonempty.
 */
package com.torrotro.deployit.booter.local.utils;

public class Strings {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
