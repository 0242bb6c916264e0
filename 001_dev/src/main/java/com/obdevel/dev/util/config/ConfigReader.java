package com.obdevel.dev.util.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.BufferedReader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads "Key = Value" config files; lines starting with # and blank lines are skipped.
 * set changes a value and close writes the changes back into the file, keeping its other lines.
 */
public class ConfigReader {

    private String charset = Charset.defaultCharset().name();
    private String file;
    private List<String> lines = new ArrayList<String>();
    private Map<String, String> values = new LinkedHashMap<String, String>();
    private Map<String, String> changes = new LinkedHashMap<String, String>();

    public void setCharacterEncoding(String charset) {
        this.charset = charset;
    }

    /**
     * Loads the whole file, replacing what was opened before. A missing file gives no keys.
     */
    public void open(String file) {
        this.file = file;
        this.lines = new ArrayList<String>();
        this.values = new LinkedHashMap<String, String>();
        this.changes = new LinkedHashMap<String, String>();
        if (file == null || !new File(file).isFile()) {
            return;
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
                String key = keyOf(line);
                if (key != null) {
                    values.put(key, line.substring(line.indexOf('=') + 1).trim());
                }
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String keyOf(String line) {
        String text = line.trim();
        int pos = text.indexOf('=');
        if (text.startsWith("#") || pos <= 0) {
            return null;
        }
        return text.substring(0, pos).trim();
    }

    /**
     * The value of the key, matched exactly or else ignoring case; null when the file lacks it.
     */
    public String get(String key) {
        if (values.containsKey(key)) {
            return values.get(key);
        }
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(key)) {
                return entry.getValue();
            }
        }
        return null;
    }

    public void getTo(String key, Map<String, Object> target) {
        target.put(key, get(key));
    }

    public void set(String key, String value) {
        values.put(key, value);
        changes.put(key, value);
    }

    /**
     * Writes the values changed by set back into the opened file.
     */
    public void close() {
        if (file == null || changes.isEmpty()) {
            return;
        }
        List<String> output = new ArrayList<String>();
        for (String line : lines) {
            String key = keyOf(line);
            if (key != null && changes.containsKey(key)) {
                output.add(key + " = " + changes.remove(key));
            } else {
                output.add(line);
            }
        }
        for (Map.Entry<String, String> entry : changes.entrySet()) {
            output.add(entry.getKey() + " = " + entry.getValue());
        }
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(file), charset);
            for (String line : output) {
                writer.write(line + System.getProperty("line.separator"));
            }
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        lines = output;
        changes.clear();
    }
}
