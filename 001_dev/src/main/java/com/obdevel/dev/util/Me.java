package com.obdevel.dev.util;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Console, exception-log and process helpers shared by every server and tool.
 */
public class Me {

    /**
     * Appends a timestamped stack trace to the log file; without a file it goes to stderr.
     */
    public static synchronized void writeException(String logFile, Exception e) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        if (logFile != null && !"".equals(logFile)) {
            try {
                PrintWriter writer = new PrintWriter(new FileWriter(logFile, true));
                writer.println("[" + time + "]");
                e.printStackTrace(writer);
                writer.close();
                return;
            } catch (Exception ex) {
                // falls through to stderr
            }
        }
        System.err.println("[" + time + "]");
        e.printStackTrace();
    }

    public static void println(Object o) {
        System.out.println(o);
    }

    public static void println() {
        System.out.println();
    }

    public static void print(String s) {
        System.out.print(s);
    }

    public static void exit(int status) {
        System.exit(status);
    }

    /**
     * Starts the command through the shell and returns at once, without waiting for it to end.
     */
    public static void execShell(String command) {
        try {
            new ProcessBuilder("/bin/sh", "-c", command).inheritIO().start();
        } catch (Exception e) {
            writeException(null, e);
        }
    }
}
