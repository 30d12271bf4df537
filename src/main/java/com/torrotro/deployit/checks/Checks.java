/*
 * Throws IllegalArgumentException with a String.format message when a precondition is false.
 */
package com.torrotro.deployit.checks;

public class Checks {

    public static void checkArgument(boolean expression, String format, Object... args) {
        if (!expression) {
            throw new IllegalArgumentException(String.format(format, args));
        }
    }
}
