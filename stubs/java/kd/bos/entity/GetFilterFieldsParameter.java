// Stand-in of the host platform's filter column options.
package kd.bos.entity;

public class GetFilterFieldsParameter {
    private final MainEntityType entityType;
    private boolean onlyMainEntityField;

    public GetFilterFieldsParameter(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setOnlyMainEntityField(boolean onlyMainEntityField) {
        this.onlyMainEntityField = onlyMainEntityField;
    }

    public boolean isOnlyMainEntityField() {
        return onlyMainEntityField;
    }

    /**
     * This setter and the next drop their flag here; the platform's class stores it.
     */
    public void setbCompatibleProductMode(boolean compatible) {
    }

    public void setNeedAliasEmptyFieldProp(boolean need) {
    }
}
