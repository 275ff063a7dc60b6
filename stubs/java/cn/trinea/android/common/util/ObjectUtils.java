// Replacement for the common library's object helpers (not served by any registry): null-safe
// equality.
package cn.trinea.android.common.util;

public class ObjectUtils {

    private ObjectUtils() {
    }

    public static boolean isEquals(Object actual, Object expected) {
        return actual == expected || (actual != null && actual.equals(expected));
    }
}
