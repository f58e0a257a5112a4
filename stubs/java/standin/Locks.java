// Stand-in internals: the lock table of the data mutex (entity, id, group, holder user).
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Locks {
    /** "entity|id|group" to the holder's user id. */
    static final Map<String, Long> HELD = new LinkedHashMap<>();

    private Locks() {
    }

    public static void reset() {
        HELD.clear();
    }

    public static String key(Object entity, Object id, Object group) {
        return entity + "|" + id + "|" + group;
    }

    /** Takes the lock for a user; a strict request is refused while another user holds it. */
    public static synchronized boolean require(String key, long user, boolean strict) {
        Long holder = HELD.get(key);
        if (holder != null && holder != user && strict) {
            return false;
        }
        HELD.put(key, user);
        return true;
    }

    public static synchronized void release(String key) {
        HELD.remove(key);
    }

    public static synchronized Long holder(String key) {
        return HELD.get(key);
    }

    public static synchronized Map<String, Long> all() {
        return new LinkedHashMap<>(HELD);
    }
}
