/*
 * Returns the module's localized message texts, each loaded through ResManager by a fixed key from
 * the macc-pca-mservice-api resource with the Chinese text as the default. Texts with {0} and {1}
 * placeholders take their values as format arguments in order.
 */
package kd.macc.pca.lang;

import kd.bos.dataentity.resource.ResManager;

/**
 * 表单元数据-国际化工具类
 */
public class FormLang {

	public static String pcaCallInventoryCheckFail() {
		return ResManager.loadKDString("调用存货核算校验接口失败。", "pcaCallInventoryCheckFail", "macc-pca-mservice-api");
	}

	public static String pcaRowNoField() {
		return ResManager.loadKDString("行", "pcaRowNoField", "macc-pca-mservice-api");
	}

	public static String pcaHandInputPriceEmpty() {
		return ResManager.loadKDString("手工录入价格为空。", "pcaHandInputPriceEmpty", "macc-pca-mservice-api");
	}

	/**
	 * billNo fills {0} and billCount fills {1}, so a bill number and 5 give that number followed
	 * by a count of 5 bills.
	 */
	public static String pcaProfitConfirmPriceSourceDoc(String billNo, int billCount) {
		return ResManager.loadKDString("利润中心确认取价-来源单:{0}等{1}张", "pcaProfitConfirmPriceSourceDoc", "macc-pca-mservice-api",
				billNo, billCount);
	}

	public static String pcaConfirmResultSummary(int successCount, int failCount) {
		// Both counts are turned into strings before they fill the placeholders; 3 and 1 give a
		// summary of 3 succeeded and 1 failed.
		return ResManager.loadKDString("成功{0}张，失败{1}张。", "pcaConfirmResultSummary", "macc-pca-mservice-api",
				new Object[]{String.valueOf(successCount), String.valueOf(failCount)});
	}

	public static String pcaGetPriceFail() {
		return ResManager.loadKDString("取价失败", "pcaGetPriceFail", "macc-pca-mservice-api");
	}

	public static String pcaCurrencyEmpty() {
		return ResManager.loadKDString("手工取价时结算币别不可为空", "pcaCurrencyEmpty", "macc-pca-mservice-api");
	}

	public static String pcaConfirmComplete() {
		return ResManager.loadKDString("确认已提交，正在后台执行中。", "pcaConfirmComplete", "macc-pca-mservice-api");
	}

	public static String confirmValidateCaption() {
		return ResManager.loadKDString("确认结果", "confirmValidateCaption", "macc-pca-mservice-api");
	}

	public static String exceedMaxCount() {
		// The 100000 limit lives only in this text; the method checks no count itself.
		return ResManager.loadKDString("查询数据量超过100000条，请缩小查询范围后重试。", "exceedMaxCount", "macc-pca-mservice-api");
	}

	public static String pcaMutexLockFail() {
		return ResManager.loadKDString("当前有其他用户正在操作，请稍后重试。", "pcaMutexLockFail", "macc-pca-mservice-api");
	}

	public static String unconfirmedPriceDataExit() {
		return ResManager.loadKDString("当前页面的取价结果未确认，退出后本次取价数据将不被保存，是否确定退出？", "unconfirmedPriceDataExit", "macc-pca-mservice-api");
	}

	public static String pcaNoConfirmPriceData() {
		return ResManager.loadKDString("取价成功的数据才可确认，请检查所选分录的取价结果。", "pcaNoConfirmPriceData", "macc-pca-mservice-api");
	}
}
