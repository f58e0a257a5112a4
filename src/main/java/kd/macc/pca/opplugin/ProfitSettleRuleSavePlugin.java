/*
 * Handles the save of a profit settlement rule: it makes settlesource and customplugin load, adds
 * ProfitPriceRuleValidator, and after the transaction enables one fixed im_bizgroupsetting record
 * when any saved row's settlement source contains acp and that record is disabled. A failure in
 * that step is only logged, so the save result stands.
 */
package kd.macc.pca.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.pca.opplugin.validator.ProfitPriceRuleValidator;

public class ProfitSettleRuleSavePlugin extends AbstractOperationServicePlugIn {
    public static final Log log = LogFactory.getLog(ProfitSettleRuleSavePlugin.class);


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // isUseAcp reads settlesource after the operation, so it has to be loaded here.
        e.getFieldKeys().add("settlesource");
        e.getFieldKeys().add("customplugin");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ProfitPriceRuleValidator());
    }


    /**
     * 保存后，如果结算来源使用了存货核算且取价规则未启用，则自动启用该取价规则
     * 保存之后的服务操作,事务外执行
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // isUseAcp is checked first, so the database lookup in isUnEnable runs only when some row
        // uses acp.
        if (isUseAcp(e)&&isUnEnable()){
            try {
                //根据取价规则的id启用 2276807781145259008
                OperationResult result = OperationServiceHelper.executeOperate("enable", "im_bizgroupsetting", new Object[]{2276807781145259008L});
                // A failed result is logged rather than raised, and the catch below does the same
                // for exceptions, so neither changes the save outcome.
                if (!result.isSuccess()) {
                    log.error("启用取价规则失败:{}", result.getMessages());
                }
            }catch (Exception ex){
                log.error("启用取价规则失败",ex);
            }
        }

    }

    //判断id为2276807781145259008的取价规则是否未启用
    private static boolean isUnEnable() {
        // exists is true only when the record is present with enable false, so a missing record
        // also yields false and no enable is attempted.
        return QueryServiceHelper.exists("im_bizgroupsetting", new QFilter("id", "=", 2276807781145259008L).and("enable", "=", false).toArray());
    }



    //判断是否使用了存货核算
    private static boolean isUseAcp(AfterOperationArgs e) {
        DynamicObject[] entities = e.getDataEntities();
        // Returns on the first matching row of any saved rule; if no row of any rule has a source
        // containing acp, the result is false.
        for (DynamicObject entity : entities) {
            DynamicObjectCollection entryCol = entity.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < entryCol.size(); i++) {
                DynamicObject entry = entryCol.get(i);
                String priceSrc = entry.getString("settlesource");
                if (StringUtils.isNotEmpty(priceSrc)&&priceSrc.contains("acp")){
                    return true;
                }
            }
        }
        return false;
    }


}
