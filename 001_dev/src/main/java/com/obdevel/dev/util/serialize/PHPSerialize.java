/*
 * Converts Java values to and from the text of PHP's serialize(). serialize() walks the value
 * recursively through write(), which picks a form from the value's runtime type. unserialize()
 * turns the text into UTF-8 bytes and lets Reader parse them recursively, one value per read()
 * call, with pos as the shared cursor.
 */
package com.obdevel.dev.util.serialize;

import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * PHP's serialize() format. String lengths count UTF-8 bytes, as PHP does. Arrays whose keys are
 * 0..n-1 come back as Lists, other arrays as Maps in their order.
 */
public class PHPSerialize {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String serialize(Object value) {
        StringBuilder text = new StringBuilder();
        write(text, value);
        return text.toString();
    }

    private static void write(StringBuilder text, Object value) {
        if (value == null) {
            text.append("N;");
        } else if (value instanceof Boolean) {
            text.append("b:").append(((Boolean) value) ? 1 : 0).append(';');
        } else if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            text.append("i:").append(value).append(';');
        } else if (value instanceof Number) {
            text.append("d:").append(((Number) value).doubleValue()).append(';');
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            text.append("a:").append(map.size()).append(":{");
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Object key = entry.getKey();
                // A PHP key is an integer or a string: a Number key is written as a long, and any
                // other key, null included, as its String.valueOf text.
                write(text, key instanceof Number ? (Object) ((Number) key).longValue() : String.valueOf(key));
                write(text, entry.getValue());
            }
            text.append('}');
        } else if (value instanceof Collection || value.getClass().isArray()) {
            List<Object> items = new ArrayList<Object>();
            if (value instanceof Collection) {
                items.addAll((Collection<?>) value);
            } else {
                for (int i = 0; i < Array.getLength(value); i++) {
                    items.add(Array.get(value, i));
                }
            }
            text.append("a:").append(items.size()).append(":{");
            for (int i = 0; i < items.size(); i++) {
                text.append("i:").append(i).append(';');
                write(text, items.get(i));
            }
            text.append('}');
        } else {
            String s = String.valueOf(value);
            // The length is the UTF-8 byte count, not the char count: "红楼梦" is 3 chars but s:9.
            text.append("s:").append(s.getBytes(UTF8).length).append(":\"").append(s).append("\";");
        }
    }

    public static Object unserialize(String text) throws Exception {
        Reader reader = new Reader(text.getBytes(UTF8));
        return reader.read();
    }

    /**
     * Walks the UTF-8 bytes of the text, so that string lengths are byte counts.
     */
    private static class Reader {
        private final byte[] data;
        /**
         * Index of the next unread byte, shared by all nested read() calls.
         */
        private int pos;

        Reader(byte[] data) {
            this.data = data;
        }

        /**
         * Returns the text from pos up to the next end byte and leaves pos just past that byte; at
         * "12;" with ';' it returns "12" and advances 3.
         */
        private String until(char end) throws Exception {
            int start = pos;
            while (data[pos] != end) {
                pos++;
            }
            return new String(data, start, pos++ - start, UTF8);
        }

        /**
         * Consumes one byte and fails unless it is c; the message gives that byte's offset.
         */
        private void expect(char c) throws Exception {
            if (data[pos++] != c) {
                throw new Exception("PHPSerialize: '" + c + "' expected at byte " + (pos - 1));
            }
        }

        Object read() throws Exception {
            // Each entry starts with a type letter followed by ':' (or ';' for N), so skipping two
            // bytes lands on the payload.
            char type = (char) data[pos];
            pos += 2;
            switch (type) {
            case 'N':
                return null;
            case 'b':
                // Only the text 1 reads as true; b:0; and anything else read as false.
                return "1".equals(until(';'));
            case 'i':
                long n = Long.parseLong(until(';'));
                // Values in int range come back as Integer, so i:5; equals Integer 5 and passes
                // the array-index check below; larger ones such as 3000000000 stay Long.
                return n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE ? (Object) (int) n : (Object) n;
            case 'd':
                return Double.valueOf(until(';'));
            case 's':
                int length = Integer.parseInt(until(':'));
                expect('"');
                // The byte length is read rather than searched for, so a string may contain quotes
                // or semicolons; exactly that span is decoded as UTF-8.
                String s = new String(data, pos, length, UTF8);
                pos += length;
                expect('"');
                expect(';');
                return s;
            case 'a':
                int size = Integer.parseInt(until(':'));
                expect('{');
                Map<Object, Object> map = new LinkedHashMap<Object, Object>();
                boolean sequential = true;
                for (int i = 0; i < size; i++) {
                    Object key = read();
                    // This stays true only while each key is the Integer equal to its position:
                    // a:2:{i:0;..;i:1;..} gives a List, while a:1:{i:1;..} or any string key gives
                    // a Map.
                    sequential = sequential && Integer.valueOf(i).equals(key);
                    map.put(key, read());
                }
                expect('}');
                // An empty a:0:{} counts as sequential, so an empty Map written out comes back as
                // an empty List. LinkedHashMap keeps the text's key order in both cases.
                return sequential ? new ArrayList<Object>(map.values()) : map;
            default:
                throw new Exception("PHPSerialize: unknown type '" + type + "'");
            }
        }
    }
}
