// Stand-in of the host platform's search box event.
package kd.bos.form.control.events;

import java.util.EventObject;

public class SearchEnterEvent extends EventObject {
    public SearchEnterEvent(Object source) {
        super(source);
    }
}
