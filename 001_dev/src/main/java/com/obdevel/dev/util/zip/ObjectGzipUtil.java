/*
 * Turns a Serializable object graph into compact bytes and back. Errors are printed and reported
 * as null, so a null result cannot be told apart from a zipped null.
 */
package com.obdevel.dev.util.zip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Java serialization wrapped in GZIP; both directions give null on failure.
 */
public class ObjectGzipUtil {

    public static byte[] zip(Object o) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream output = new ObjectOutputStream(new GZIPOutputStream(bytes));
            output.writeObject(o);
            // Closing before toByteArray flushes the object stream and writes the GZIP trailer;
            // without it the bytes would be incomplete.
            output.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Object unzip(byte[] data) {
        try {
            // Non-GZIP input fails in the GZIPInputStream constructor and is caught like any other
            // error.
            ObjectInputStream input = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(data)));
            Object o = input.readObject();
            input.close();
            return o;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
