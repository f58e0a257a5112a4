// Stand-in of another module's null checks.
package kd.mpscmm.msbd.common.utils;

import java.util.Collection;
import java.util.Map;

public class CommonUtils {
    public static boolean isNull(Object value) {
        return value == null
                || value instanceof Object[] && ((Object[]) value).length == 0
                || value instanceof Collection && ((Collection<?>) value).isEmpty()
                || value instanceof Map && ((Map<?, ?>) value).isEmpty()
                || value instanceof String && ((String) value).trim().isEmpty();
    }
}
