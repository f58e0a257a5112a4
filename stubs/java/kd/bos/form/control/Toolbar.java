// Stand-in of the host platform's toolbar: items, each running an operation.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final Map<String, String> items = new LinkedHashMap<>();
    private final List<ItemClickListener> itemListeners = new ArrayList<>();

    public List<ItemClickListener> getItemListeners() {
        return itemListeners;
    }

    /** Item key to operation key (empty when the item runs none). */
    public Map<String, String> getItems() {
        return items;
    }
}
