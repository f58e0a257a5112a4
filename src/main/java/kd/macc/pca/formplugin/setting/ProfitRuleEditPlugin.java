/*
 * Drives the edit form of a rule whose header currency source and per-row settlement and tax
 * sources decide which dependent fields a user may fill. afterBindData sets the first visibility
 * and row enablement from the loaded values. propertyChanged repeats the same checks when a source
 * changes, and also clears a dependent field once its source no longer selects it. A newly added
 * entry row starts with all three dependent fields locked. The two profit center lookups are
 * filtered against each other, so one center cannot be picked on both sides.
 */
package kd.macc.pca.formplugin.setting;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.macc.pca.common.consts.ProfitRuleConsts;
import kd.macc.pca.common.utils.CommonUtils;
import kd.macc.pca.common.utils.FormUtils;

public class ProfitRuleEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Listening to the advcontoolbarap toolbar lets itemClick see the newentry button, and the
		// F7 hooks on both profit center fields route their lookups to beforeF7Select.
		addItemClickListeners("advcontoolbarap");
		FormUtils.addF7Listener(this, "profitcenter","cprofitcenter");
	}

	public void afterBindData(EventObject e) {
		String curSrc = (String) this.getModel().getValue("currencysrc");
		// A blank currency source leaves the currency field's visibility as the form sets it;
		// otherwise the field shows only when the source contains the specify marker.
		if(StringUtils.isNotBlank(curSrc)) {
			this.getView().setVisible(curSrc.contains(ProfitRuleConsts.CUR_SPECIFY), new String[]{ "currency" });
		}
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		if(entryEntity!=null&&entryEntity.size()>0) {
			// Enablement is set per row index, so each row follows its own sources, and a row
			// whose source is blank keeps its default state.
			for (int i = 0; i < entryEntity.size(); i++) {
				DynamicObject entry = entryEntity.get(i);
				String settleSrc = entry.getString("settlesource");
				if(StringUtils.isNotBlank(settleSrc)) {
					// Matching uses contains, so a source holding both the custom plugin and the
					// specify markers would enable both fields on that row.
					this.getView().setEnable(settleSrc.contains(ProfitRuleConsts.PRICE_PLUGIN_CUSTOM), i, new String[]{ "customplugin" });
					this.getView().setEnable(settleSrc.contains(ProfitRuleConsts.PRICE_SPECIFY),i, new String[]{ "price" });
				}
				String taxSource = entry.getString("taxsource");
				if(StringUtils.isNotBlank(taxSource))
					this.getView().setEnable(taxSource.contains(ProfitRuleConsts.TAX_SPECIFY), i, new String[]{ "taxrate" });
			}
		}
	}

	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		// Only the first change entry is read; its row index matters for the two entry fields and
		// is ignored for the header currencysrc.
		Object newValue = changeSet[0].getNewValue();
		int row = changeSet[0].getRowIndex();
		// Any other changed field falls through the switch with no action.
		switch (key) {
		case "currencysrc":
			change4SrcCurrency((String) newValue);
			break;
		case "settlesource":
			change4SrcPrice(newValue, row);
			break;
		case "taxsource":
			 change4TaxSource((String) newValue, row);
		}
	}

	/**
	 * 税率来源变更
	 */
	private void change4TaxSource(String newValue, int row) {
		boolean isSpecify = (StringUtils.isNotBlank(newValue)) && (newValue.contains(ProfitRuleConsts.TAX_SPECIFY));
		this.getView().setEnable(isSpecify, row, new String[]{ "taxrate" });
		// Clearing the rate once the source stops being specify keeps a locked field from holding
		// an old rate.
		if(!isSpecify)
			this.getModel().setValue("taxrate", null, row);	
	}

	/**
	 * 结算价格变更
	 */
	private void change4SrcPrice(Object newValue, int row) {
		String settleSrc=(String) newValue;
		// 启用价格插件
		boolean isPluginCustom = (StringUtils.isNotBlank(settleSrc)) && (settleSrc.contains(ProfitRuleConsts.PRICE_PLUGIN_CUSTOM));
		this.getView().setEnable(isPluginCustom, row, new String[]{ "customplugin" });
		if(!isPluginCustom) {
			// The plugin is cleared on this row when the source no longer names the custom plugin,
			// so only an enabled field keeps a value.
			this.getModel().setValue("customplugin", "", row);
		}
		// 启用参考价格字段
		boolean isSpecify = (StringUtils.isNotBlank(settleSrc)) && (settleSrc.contains(ProfitRuleConsts.PRICE_SPECIFY));
		this.getView().setEnable(isSpecify, row, new String[]{ "price" });
		if(!isSpecify) {
			this.getModel().setValue("price", null, row);
		}
	}

	/**
	 * 结算本位币设置变更
	 */
	private void change4SrcCurrency(String currencySrc) {
		boolean isSpecify = (StringUtils.isNotBlank(currencySrc)) && (currencySrc.contains(ProfitRuleConsts.CUR_SPECIFY));
		// The currency is cleared before the field is hidden, so a hidden field never keeps an
		// earlier currency.
		if(!isSpecify)
			this.getModel().setValue("currency", null);
		this.getView().setVisible(isSpecify, new String[]{ "currency" });
	}

	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		// The last row is treated as the new one; with three rows after the click, row index 2
		// gets the three dependent fields locked until a source enables them.
		if ("newentry".equals(itemKey)) {
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
			if(entryEntity!=null)
				this.getView().setEnable(Boolean.FALSE, entryEntity.size() - 1,
						new String[]{ "customplugin", "price", "taxrate"});
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String property = e.getProperty().getName();
		switch (property) {
		case "cprofitcenter":
			beforeSelectDemand(e);
			break;
		case "profitcenter":
			beforeSelectSupplier(e);
			break;
		default:
			break;
		}
	}

	private void beforeSelectSupplier(BeforeF7SelectEvent e) {
		DynamicObject demand=(DynamicObject) this.getModel().getValue("cprofitcenter");
		if(demand==null)
			return;
		// With a demand center chosen, the supplier lookup drops that center's primary key; with
		// none chosen the lookup stays unfiltered.
		QFilter filter=new QFilter("id", "!=", CommonUtils.getPkValue(demand));
		e.addCustomQFilter(filter);		
	}

	private void beforeSelectDemand(BeforeF7SelectEvent e) {
		DynamicObject supplier=(DynamicObject) this.getModel().getValue("profitcenter");
		if(supplier==null)
			return;
		// Mirrors the supplier case: a chosen supplier center is left out of the demand lookup.
		QFilter filter=new QFilter("id", "!=", CommonUtils.getPkValue(supplier));
		e.addCustomQFilter(filter);		
	}
}
