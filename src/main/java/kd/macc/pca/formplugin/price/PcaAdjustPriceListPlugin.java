/*
 * Tree list for price adjustment bills; search clicks go straight to the standard tree list
 * handling.
 */
package kd.macc.pca.formplugin.price;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.plugin.StandardTreeListPlugin;

/**
 * 利润中心结算价目表-调整单（树形）列表插件
 *
 */
public class PcaAdjustPriceListPlugin extends StandardTreeListPlugin {

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
    }

    public void search(SearchEnterEvent evt) {

    }
}
