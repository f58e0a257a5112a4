// Stand-in of the host platform's combo field with its items.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private final List<ValueMapItem> comboItems;
    private final boolean multi;

    public ComboProp(String name, String displayName, List<ValueMapItem> comboItems, boolean multi) {
        super(name, "combo", displayName);
        this.comboItems = comboItems;
        this.multi = multi;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public boolean isMulti() {
        return multi;
    }
}
