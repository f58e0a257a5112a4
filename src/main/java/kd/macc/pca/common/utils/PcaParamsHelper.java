/*
 * Reads the repricing batch size from the cached im_invdbparam row whose key is
 * pca_pricebatchsize, keeping it between 1 and 1000 with 100 as the default.
 */
package kd.macc.pca.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PcaParamsHelper {

    public static final Log log = LogFactory.getLog(PcaParamsHelper.class);

    /**
     * 获取重取单价接口时的批量大小
     * @return 批量大小
     */
    public static final int getBatchSize() {
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("im_invdbparam",
                new QFilter("key", "=", "pca_pricebatchsize").toArray());
        // A missing row, a value of zero or less, or an unparseable value gives 100, and values
        // above 1000 are capped; e.g. "2500" gives 1000 and "0" gives 100.
        if (obj == null) {
            return 100;
        }
        String value = obj.getString("value");
        try {
            int size = Integer.parseInt(value);
            if (size <= 0) {
                return 100;
            }
            if (size > 1000) {
                return 1000;
            }
            return size;
        } catch (Exception e) {
            log.error("参数解析异常", e);
            return 100;
        }
    }
}
