// Stand-in of the host platform's base data field: its value is a record of the base entity.
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {
    private final String baseEntityId;

    public BasedataProp(String name, String displayName, String baseEntityId) {
        super(name, "basedata", displayName);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
