// Stand-in of the host platform's permission service, reading bos_userperm rows (user, org, form, permitem, allorg).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import standin.Store;

public class PermissionServiceHelper {
    /** A row with no form or no permission item grants every form or item; allorg grants every org (listed from bos_org). */
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String formId, String permItem) {
        boolean all = false;
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : Store.load("bos_userperm", new QFilter("user", "=", userId).toArray())) {
            String form = row.getString("form");
            String item = row.getString("permitem");
            if ((form.isEmpty() || form.equals(formId)) && (item.isEmpty() || permItem == null || item.equals(permItem))) {
                all |= row.getBoolean("allorg");
                if (row.getLong("org") != 0L && !orgs.contains(row.getLong("org"))) {
                    orgs.add(row.getLong("org"));
                }
            }
        }
        if (all) {
            orgs.clear();
            for (DynamicObject org : Store.load("bos_org", null)) {
                orgs.add(org.getLong("id"));
            }
        }
        return new HasPermOrgResult(all, orgs);
    }
}
