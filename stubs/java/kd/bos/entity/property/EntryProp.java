// Stand-in of the host platform's entry property: the rows of an entry.
package kd.bos.entity.property;

import kd.bos.entity.EntryType;

public class EntryProp extends FieldProp {
    private final EntryType itemType;

    public EntryProp(String name, String displayName, EntryType itemType) {
        super(name, "entry", displayName);
        this.itemType = itemType;
    }

    public EntryType getItemType() {
        return itemType;
    }
}
