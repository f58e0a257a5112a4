// Stand-in of the host platform's link tracker: downstream rows from the bos_linkrow records of the stand-in store.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class BFTrackerServiceHelper {
    public static List<BFRowLinkDownNode> loadLinkDownNodes(String entity, String entryKey, Long[] billIds, Long[] entryIds, OperateOption option) {
        Long sourceTable = EntityMetadataCache.loadTableDefine(entity, entity).getTableId();
        Map<Long, BFRowLinkDownNode> nodes = new LinkedHashMap<>();
        QFilter[] filters = {new QFilter("sourceentity", "=", entity), new QFilter("sourcebill", "in", Arrays.asList(billIds)),
                new QFilter("sourceentry", "in", Arrays.asList(entryIds))};
        for (DynamicObject link : Store.load("bos_linkrow", filters)) {
            long entryId = link.getLong("sourceentry");
            BFRowLinkDownNode node = nodes.computeIfAbsent(entryId,
                    k -> new BFRowLinkDownNode(new BFRowId(sourceTable, link.getLong("sourcebill"), k)));
            String target = link.getString("targetentity");
            BFRowId targetRow = new BFRowId(EntityMetadataCache.loadTableDefine(target, target).getTableId(),
                    link.getLong("targetbill"), link.getLong("targetentry"));
            // Target nodes get no children here, so only direct downstream rows show; the
            // platform's tracker follows links on through later levels.
            node.getTNodes().put(targetRow, new BFRowLinkDownNode(targetRow));
        }
        return new ArrayList<>(nodes.values());
    }
}
