/*
 * Reads whole files and writes text or bytes without throwing: failures are printed, and readers
 * give an empty list or null instead. Every text write goes through the class-synchronized write,
 * so text writes from threads of this JVM do not interleave.
 */
package com.obdevel.dev.util.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers; text is UTF-8 unless a charset is named.
 */
public class FileUtils {

    private static final String CHARSET = "UTF-8";

    /**
     * Each line without its terminator; an empty list for a missing or unreadable file.
     */
    public static List<String> getLines(String file) {
        try {
            if (isExists(file)) {
                // Bytes that are not valid UTF-8 throw here and lead to the empty list.
                return Files.readAllLines(new File(file).toPath(), Charset.forName(CHARSET));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<String>();
    }

    public static boolean isExists(String path) {
        // A directory also passes this check, so its read fails and is caught by the caller's
        // handler.
        return path != null && !"".equals(path) && new File(path).exists();
    }

    public static void appendContent(String file, String content, boolean newLine) {
        // The separator is written after the content, so each call ends its own line.
        write(file, newLine ? content + lineSeparator() : content, CHARSET, true);
    }

    public static void putContents(String file, String content) {
        write(file, content, CHARSET, false);
    }

    public static void putContents(String file, String content, String charset) {
        write(file, content, charset, false);
    }

    /**
     * The lock is on the class, so text writes to different files also wait for each other;
     * putBytes does not take it.
     */
    private static synchronized void write(String file, String content, String charset, boolean append) {
        try {
            // With append false the file is truncated first; it is created if it does not exist.
            Writer writer = new OutputStreamWriter(new FileOutputStream(file, append), charset);
            writer.write(content);
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void putBytes(String file, byte[] data) {
        try {
            // Creates the file or replaces its contents, without taking the class lock.
            Files.write(new File(file).toPath(), data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The file's bytes, or null when it cannot be read.
     */
    public static byte[] getBytes(String file) {
        try {
            return isExists(file) ? Files.readAllBytes(new File(file).toPath()) : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String lineSeparator() {
        return System.getProperty("line.separator");
    }
}
