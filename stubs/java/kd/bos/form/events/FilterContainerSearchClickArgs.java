// Stand-in of the host platform's list filter search event: the field searched and the value typed.
package kd.bos.form.events;

import java.util.EventObject;

public class FilterContainerSearchClickArgs extends EventObject {
    private final String fieldName;
    private final String value;

    public FilterContainerSearchClickArgs(Object source, String fieldName, String value) {
        super(source);
        this.fieldName = fieldName;
        this.value = value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getValue() {
        return value;
    }
}
