/*
 * All three static methods return their argument unchanged, so a caller gets back exactly the
 * string it passed, null included.
 */
package com.dorbefen.tslocationmanager;

/**
 * This project's strings are hidden and are not decoded: each method hands its argument back unchanged.
 */
public class Application {
    public static String uvlJD(String value) {
        return value;
    }

    public static String decodeString(String value) {
        return value;
    }

    public static String decode(String value) {
        return value;
    }
}
