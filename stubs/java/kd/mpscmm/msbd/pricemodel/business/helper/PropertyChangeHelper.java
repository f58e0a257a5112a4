// Stand-in of another module's stop-change flag, kept in the page cache.
package kd.mpscmm.msbd.pricemodel.business.helper;

import kd.bos.form.IPageCache;

public class PropertyChangeHelper {
    private static final String KEY = "propertychange_stop";

    public static void stopChange(IPageCache cache) {
        cache.put(KEY, "true");
    }

    public static void release(IPageCache cache) {
        cache.remove(KEY);
    }

    public static boolean isStopChange(IPageCache cache) {
        return "true".equals(cache.get(KEY));
    }
}
