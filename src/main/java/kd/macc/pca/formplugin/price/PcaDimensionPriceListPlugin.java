/*
 * Tree list for settlement price lists that blocks the "new" button when the user lacks new
 * permission on the selected main organization. The check is made through OrgPermissionHelper, as
 * in the edit plugin's changeOrg.
 */
package kd.macc.pca.formplugin.price;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.plugin.TemplateTreePlugin;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 利润中心结算价目表（树形）列表插件
 *
 */
public class PcaDimensionPriceListPlugin extends TemplateTreePlugin {

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        IListView listView = (IListView) getView();
        List<Long> selectedMainOrgIds = listView.getSelectedMainOrgIds();
        String operationKey = evt.getOperationKey();
        String billFormID = listView.getBillFormId();
        String appId = getView().getFormShowParameter().getAppId();
        // The check runs only when exactly one main org is selected; with none or several
        // selected, "new" goes ahead unchecked.
        if ("new".equals(operationKey) && selectedMainOrgIds != null && selectedMainOrgIds.size() == 1) {
            //新增时校验权限
            Long orgID = selectedMainOrgIds.get(0);
            if (orgID != null && !OrgPermissionHelper.isExistNewPermission("15", appId, billFormID, orgID)) {
                DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,name",
                        new QFilter[]{new QFilter("id", "=", orgID)});
                // The message needs the org's name, so it is shown only if the org record loads,
                // but the click is cancelled either way.
                if (org != null) {
                    getView().showErrorNotification(String.format(ResManager.loadKDString("业务组织“%1$s”无“利润中心结算价目表”的“新增”权限，请联系管理员。", "PCA-E-830884", "macc-pca", new Object[0]), org.getString("name")));
                }
                evt.setCancel(true);
            }
        }
    }

    public void search(SearchEnterEvent evt) {

    }
}
