/*
 * Checks that FormUtils maps entity keys to zh_CN display names, joining entry and base-data
 * segments with dots.
 */
package kd.macc.pca.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.entity.EntityMetadataCache;

class FormUtilsTest {
    @Test
    void keysReadAsDisplayNamesThroughEntriesAndBaseData() {
        // The duplicate profitcenter yields one key. An unknown first segment is kept as written,
        // and an unknown tail after a known base-data field stays raw, as in 客户.nosuch.
        Map<String, String> names = FormUtils.getEntityKeyWithLang("zh_CN", EntityMetadataCache.getDataEntityType("im_saloutbill"),
                "profitcenter", "billentry.entryprofitcenter", "customer.bankaccount", "nosuch.field", "customer.nosuch", "profitcenter");
        assertEquals("{billentry.entryprofitcenter=物料明细.分录利润中心, customer.bankaccount=客户.银行账号, customer.nosuch=客户.nosuch, nosuch.field=nosuch.field, profitcenter=利润中心}",
                new TreeMap<>(names).toString());
    }
}
