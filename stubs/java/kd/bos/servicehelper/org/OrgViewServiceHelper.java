// Stand-in of the host platform's org view service: the orgs the current user may use for a form, from bos_userperm rows.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OrgViewServiceHelper {
    public static List<Map<String, String>> getAllPermissionOrgs(String formId, String viewType) {
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), viewType, null, formId, null);
        List<Map<String, String>> orgs = new ArrayList<>();
        for (Long id : perm.getHasPermOrgs()) {
            Map<String, String> org = new HashMap<>();
            org.put("id", String.valueOf(id));
            orgs.add(org);
        }
        return orgs;
    }
}
