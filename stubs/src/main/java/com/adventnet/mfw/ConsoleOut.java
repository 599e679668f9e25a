/*
 * Stand-in for the maker's framework console writer: messages meant for the person at the console.
 */
package com.adventnet.mfw;

public class ConsoleOut {
    public static void println(String message) {
        System.out.println(message);
    }
}
