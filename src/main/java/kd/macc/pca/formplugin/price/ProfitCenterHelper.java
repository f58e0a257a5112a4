/*
 * Collects profit center ids for a set of orgs by calling the bd ProfitCenterService. The per-org
 * lists are merged into one set, so an id shared by several orgs appears once.
 */
package kd.macc.pca.formplugin.price;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.DispatchServiceHelper;

class ProfitCenterHelper {


    public static Set<Long> getProfitCenterIds(Set<Long> orgIds) {
        if (orgIds != null && !orgIds.isEmpty()) {
            Map<Long, List<Long>> orgIdProIdsMap = (Map) DispatchServiceHelper.invokeBizService("bd",
                    "bd", "ProfitCenterService", "getProfitCenterIdsByOrg", new Object[]{orgIds});
            // A null service result is treated as an empty map, so the result is empty rather than
            // failing.
            orgIdProIdsMap = orgIdProIdsMap == null ? Collections.emptyMap() : orgIdProIdsMap;
            Set<Long> allProIds = new HashSet<>(16);
            for (List<Long> proIds : orgIdProIdsMap.values()) {
                allProIds.addAll(proIds);
            }
            return allProIds;
        }else {
            // A null or empty org set returns an empty set without calling the service.
            return new HashSet<>(0);
        }
    }

}
