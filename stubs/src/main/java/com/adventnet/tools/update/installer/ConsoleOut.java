/*
 * Stand-in for the update manager's console writer: messages meant for the person at the console.
 */
package com.adventnet.tools.update.installer;

public class ConsoleOut {
    public static void println(String message) {
        System.out.println(message);
    }

    public static void print(String message) {
        System.out.print(message);
        System.out.flush();
    }
}
