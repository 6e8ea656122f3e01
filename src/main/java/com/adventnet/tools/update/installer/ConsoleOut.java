package com.adventnet.tools.update.installer;

/**
 * What the installer says to the user on its console.
 */
public class ConsoleOut {

    public static void print(String message) {
        System.out.print(message);
        System.out.flush();
    }

    public static void println(String message) {
        System.out.println(message);
    }
}
