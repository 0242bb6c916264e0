package com.obdevel.dev.biz.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Map;

/**
 * Area ids to province and county names, from the class-path file province_county.dat
 * (areaId TAB name per line).
 */
public class ProvinceCounty {

    private static final Map<String, String> areaNameMap = new Hashtable<String, String>();

    static {
        try {
            InputStream input = ProvinceCounty.class.getResourceAsStream("province_county.dat");
            BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] terms = line.split("\t");
                if (terms.length >= 2) {
                    areaNameMap.put(terms[0], terms[1]);
                }
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The province name followed by the county name; "" for an unknown id.
     */
    public static String getProvinceCountyName(String areaId) {
        String name = areaId == null ? null : areaNameMap.get(areaId);
        return name == null ? "" : name;
    }
}
