/*
 * Decides whether the current user holds a given permission on a specific organization, for a
 * given org view type, app and bill form.
 */
package kd.macc.pca.formplugin.price;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class OrgPermissionHelper {

    /**
     * 【利润中心结算价目表】单据的表体基础信息中的“利润中心”字段，维护人员输入利润中心后，
     * 将利润中心对应的业务组织要作为参数传入到新增权限判断中
     * 用户在该业务组织下【利润中心结算价目表】具有“新增”权限，那么用户才可以选择该利润中心；
     * @param orgViewType 业务视图类型
     * @param appId 应用ID
     * @param billFormID 即将访问的单据ID
     * @param curOrgId 组织id
     * @return boolean
     */
    public static boolean isExistNewPermission(String orgViewType, String appId, String billFormID, Long curOrgId) {

        long userID = RequestContext.get().getCurrUserId();
        // Fetches every organization where the current request's user holds the fixed permission
        // item id for this bill form.
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userID, orgViewType,
                appId, billFormID, "47156aff000000ac");
        // Full-org permission returns true whatever curOrgId is, even null.
        if (hasPermOrgResult.hasAllOrgPerm()) {
            return true;
        } else {
            // Otherwise the id must appear in the permitted list; a null or empty list, or a null
            // curOrgId, gives false.
            if (hasPermOrgResult.getHasPermOrgs() != null && !hasPermOrgResult.getHasPermOrgs().isEmpty()) {
                if (curOrgId != null && hasPermOrgResult.getHasPermOrgs().contains(curOrgId)) {
                    return true;
                }
            }
        }
        return false;
    }

}
