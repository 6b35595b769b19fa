// Stand-in for the platform's emptiness check: null, blank text, empty collection, map or array.
package kd.fi.arapcommon.util;

import java.util.Collection;
import java.util.Map;

public class EmptyUtils {

    public static boolean isEmpty(Object value) {
        return value == null || value instanceof String && ((String) value).trim().isEmpty()
                || value instanceof Collection && ((Collection<?>) value).isEmpty()
                || value instanceof Map && ((Map<?, ?>) value).isEmpty()
                || value instanceof Object[] && ((Object[]) value).length == 0;
    }
}
