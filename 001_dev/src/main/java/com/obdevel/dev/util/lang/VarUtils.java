package com.obdevel.dev.util.lang;

public class VarUtils {

    /**
     * The element at index, or null for a null array or an index out of range.
     */
    public static <T> T getArrayElement(T[] array, int index) {
        if (array == null || index < 0 || index >= array.length) {
            return null;
        }
        return array[index];
    }
}
