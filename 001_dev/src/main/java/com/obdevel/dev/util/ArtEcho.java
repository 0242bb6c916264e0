package com.obdevel.dev.util;

/**
 * Prints a step message padded to one width, without a line break: callers end the line with
 * their own "[ OK ]" or "[ FAILURE ]".
 */
public class ArtEcho {

    public static void echo(String message) {
        StringBuilder line = new StringBuilder(String.valueOf(message));
        while (line.length() < 60) {
            line.append(' ');
        }
        System.out.print(line);
    }
}
