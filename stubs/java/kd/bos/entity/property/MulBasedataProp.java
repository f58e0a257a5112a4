// Stand-in of the host platform's multi-select base data field: rows holding fbasedataid.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends FieldProp {
    private final String baseEntityId;
    private final DynamicObjectType itemType;

    public MulBasedataProp(String name, String displayName, String baseEntityId) {
        super(name, "mulbasedata", displayName);
        this.baseEntityId = baseEntityId;
        this.itemType = new DynamicObjectType(name);
        BasedataProp ref = new BasedataProp("fbasedataid", displayName, baseEntityId);
        ref.setParent(itemType);
        itemType.getProperties().add(ref);
        itemType.getProperties().add(new FieldProp("fbasedataid_id", "any", displayName));
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }
}
