/*
 * Returns, as longs, the ids of the permitted organizations reported for the given form id,
 * leaving out any entry whose id equals the fixed value checked below.
 */
package kd.macc.pca.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.org.OrgViewServiceHelper;

public class PcaOrgPermissionHelper {

    public static List<Long> getPermissionOrg(String formId){
        List<Map<String, String>> hasPermissionOrgs = OrgViewServiceHelper.getAllPermissionOrgs(formId, "15");
        ArrayList<Long> orgIds = new ArrayList<>();
        for(Map<String, String> tempOrg: hasPermissionOrgs){
            if(!tempOrg.get("id").equals("9999999999999")){
                orgIds.add(Long.parseLong(tempOrg.get("id")));
            }
        }

        return orgIds;
    }
}
