/*
 * Returns the text after the last dot of a dotted key, so "org.name" gives "name"; null, empty and
 * dot-free keys come back unchanged.
 */
package kd.macc.pca.common.utils;

import kd.bos.dataentity.utils.StringUtils;

public class DynamicObjectUtil {
    /**
     * 获取最后一个key
     *
     * @param key key名
     * @return 最后一个key
     */
    public static String getLastKey(String key) {
        if (StringUtils.isEmpty(key)) {
            return key;
        }
        String[] splitKey = key.split("\\.");
        if (splitKey.length > 1) {
            return splitKey[splitKey.length - 1];
        }
        return key;
    }
}
