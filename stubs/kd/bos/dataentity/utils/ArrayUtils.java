// Stand-in for the platform's array helper (the real platform is not here).
package kd.bos.dataentity.utils;

import java.util.Arrays;

public class ArrayUtils {
    /** A new array: the given one plus the element at the end. */
    public static <T> T[] add(T[] array, T element) {
        T[] result = Arrays.copyOf(array, array.length + 1);
        result[array.length] = element;
        return result;
    }
}
