/*
 * Tells from the os.name system property whether the JVM runs on Windows.
 */
package com.zoho.tools.util;

public class OSCheckUtil {

    public static boolean isWindowsPlatform() {
        return System.getProperty("os.name").startsWith("Windows");
    }
}
