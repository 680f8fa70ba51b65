// Stand-in for the platform's string helper (the real platform is not here).
package kd.bos.util;

public class StringUtils {

    /** True for null and for "" only (blanks count as text). */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
