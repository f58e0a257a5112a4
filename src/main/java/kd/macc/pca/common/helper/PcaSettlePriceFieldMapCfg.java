/*
 * Loads enabled field-mapping records for a set of source bills and answers which source-bill
 * field stands for a given model field. build runs one cached query filtered on target object,
 * app, enabled flag and the given bills, and loadMapping stores each record's column pairs under
 * the source bill's number. getFieldKey returns null when nothing is mapped, while
 * getRequiredFieldKey, requireBill and buildSelectFields throw a business exception naming the
 * bill's display name instead. An instance is filled only inside build and only read afterwards.
 */
package kd.macc.pca.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

public class PcaSettlePriceFieldMapCfg {
    private static final String FORM_ID = "sbs_billfieldmapping";
    private static final String TARGET_OBJ = "targetobj";
    private static final String SOURCE_BILL = "sourcebill";
    private static final String IS_ENABLE = "isenable";
    public static final String BIZ_APP = "bizapp";

    public static final String APP_ID = "057C+RJ/1S7U";
    private static final String COLS_MAP = "colsmap";
    private static final String TARGET_OBJ_COL = "targetobjcol";
    private static final String SOURCE_BILL_COL = "sourcebillcol";
    private static final String BILL_MAP_CFG = "ism_billmapcfg";
    /**
     * Keyed by source bill number, then by target model field key, giving the source bill field
     * key.
     */
    private final Map<String, Map<String, String>> fieldMap = new HashMap<>(16);

    private PcaSettlePriceFieldMapCfg() {
    }

    public static PcaSettlePriceFieldMapCfg build(Set<String> billEntitys) {
        PcaSettlePriceFieldMapCfg cfg = new PcaSettlePriceFieldMapCfg();
        QFilter[] filters = new QFilter[]{new QFilter(TARGET_OBJ, "=", BILL_MAP_CFG), new QFilter(BIZ_APP, "=", APP_ID), new QFilter(IS_ENABLE, "=", true), new QFilter(SOURCE_BILL, "in", billEntitys)};
        // A null result leaves the mapping empty, so getFieldKey then returns null and the
        // required lookups throw.
        Map<Object, DynamicObject> data = BusinessDataReader.loadFromCache(FORM_ID, filters);
        if (data != null) {
            for (DynamicObject obj : data.values()) {
                cfg.loadMapping(obj);
            }
        }

        return cfg;
    }

    private void loadMapping(DynamicObject billFields) {
        // If two records share a source bill number, whichever is iterated last replaces the
        // earlier mapping.
        String billEntity = billFields.getString("sourcebill.number");
        Map<String, String> mapping = new HashMap<>(16);
        DynamicObjectCollection colsMap = billFields.getDynamicObjectCollection(COLS_MAP);
        for (DynamicObject col : colsMap) {
            String targetKey = col.getString(TARGET_OBJ_COL);
            String sourceKey = col.getString(SOURCE_BILL_COL);
            // Rows missing either side are skipped instead of being stored with an empty key or
            // value.
            if (StringUtils.isNotEmpty(targetKey) && StringUtils.isNotEmpty(sourceKey)) {
                mapping.put(targetKey, sourceKey);
            }
        }

        this.fieldMap.put(billEntity, mapping);
    }

    public String getFieldKey(String billEntity, String modelField) {
        Map<String, String> mapping = this.fieldMap.get(billEntity);
        return mapping == null ? null : mapping.get(modelField);
    }

    public String getRequiredFieldKey(String billEntity, String modelField) {
        String fieldKey = this.getFieldKey(billEntity, modelField);
        if (StringUtils.isEmpty(fieldKey)) {
            String billName = MetadataServiceHelper.getDataEntityType(billEntity).getDisplayName().toString();
            throw new KDBizException(ResManager.loadKDString("单据“{0}”未配置字段“{1}”的映射关系，请检查结算单据映射配置。", "PcaSettlePriceFieldMapCfg_0", "macc-pca-mservice-api", new Object[]{billName, modelField}));
        } else {
            return fieldKey;
        }
    }

    public String buildSelectFields(String billEntity, String... modelFields) {
        // Checked first so that the mapping read on the next line is not null.
        this.requireBill(billEntity);
        Map<String, String> mapping = this.fieldMap.get(billEntity);
        StringBuilder sb = new StringBuilder();
        for (String modelField : modelFields) {
            String srcField = mapping.get(modelField);
            if (StringUtils.isEmpty(srcField)) {
                String billName = MetadataServiceHelper.getDataEntityType(billEntity).getDisplayName().toString();
                throw new KDBizException(ResManager.loadKDString("单据“{0}”未配置字段“{1}”的映射关系，请检查结算单据映射配置。", "PcaSettlePriceFieldMapCfg_0", "macc-pca-mservice-api", new Object[]{billName, modelField}));
            }

            if (sb.length() > 0) {
                sb.append(",");
            }

            // For material the query selects its masterid. With material mapped to "materialid"
            // and qty mapped to "baseqty", the fields material, qty give "materialid.masterid as
            // material,baseqty as qty".
            if ("material".equals(modelField)) {
                sb.append(srcField).append(".masterid").append(" as ").append(modelField);
            } else {
                sb.append(srcField).append(" as ").append(modelField);
            }
        }

        return sb.toString();
    }

    public void requireBill(String billEntity) {
        if (!this.fieldMap.containsKey(billEntity)) {
            String billName = MetadataServiceHelper.getDataEntityType(billEntity).getDisplayName().toString();
            throw new KDBizException(ResManager.loadKDString("单据“{0}”未配置结算单据映射，请检查结算单据映射配置。", "PcaSettlePriceFieldMapCfg_1", "macc-pca-mservice-api", new Object[]{billName}));
        }
    }
}
