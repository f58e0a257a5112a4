/*
 * Turns stored control-result values into sets. A comma-separated string becomes the set of its
 * non-blank items, and a multi-select base data collection becomes the set of ids read from each
 * row's fbasedataid_id.
 */
package kd.macc.pca.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;

public class ControlResultHelper {

    // 处理管控结果字段中指标number等多选类数据
    public static Set<String> getMultiSelectSet(String multiSelect) {
        if (StringUtils.isBlank(multiSelect)) {
            return new HashSet<>(1);
        } else {
            // Items are not trimmed, so "a, b" gives "a" and " b", and repeated items collapse
            // into one.
            String[] split = multiSelect.split(",");
            Set<String> result = new HashSet<>(split.length);
            for (String item : split) {
                if (!StringUtils.isBlank(item)) {
                    result.add(item);
                }
            }
            return result;
        }
    }

    // 取得多基础资料的Id集合
    public static Set<Long> getMultiBaseIds(DynamicObjectCollection multiBase) {
        if (multiBase != null && !multiBase.isEmpty()) {
            Set<Long> resultIds = new HashSet<>(multiBase.size());
            for (DynamicObject dy : multiBase) {
                resultIds.add(dy.getLong("fbasedataid_id"));
            }
            return resultIds;
        }
        // Null or empty input returns null here, while getMultiSelectSet returns an empty set for
        // blank input.
        return null;
    }
}
