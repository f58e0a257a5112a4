// Stand-in of the host platform's entry grid: selection, paging, row operate items and listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends AbstractGrid {
    private final List<EntryGridBindDataListener> bindListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private int[] selectRows = new int[0];
    private int pageRow = 50;
    /** Operate column key to page row to the items hidden there. */
    private final Map<String, Map<Integer, Set<String>>> hiddenItems = new HashMap<>();

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindListeners.add(listener);
    }

    public List<EntryGridBindDataListener> getBindListeners() {
        return bindListeners;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void setSelectRows(int[] selectRows) {
        this.selectRows = selectRows;
    }

    public int getPageRow() {
        return pageRow;
    }

    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
    }

    /**
     * Show and hide only edit the hiddenItems map, which isOperateItemHidden reads; unlike the
     * platform's grid, nothing is sent to the row operate column the user sees.
     */
    public void showOperateItems(String column, int row, List<String> items) {
        hiddenItems.computeIfAbsent(column, k -> new HashMap<>()).computeIfAbsent(row, k -> new HashSet<>()).removeAll(items);
    }

    public void hideOperateItems(String column, int row, List<String> items) {
        hiddenItems.computeIfAbsent(column, k -> new HashMap<>()).computeIfAbsent(row, k -> new HashSet<>()).addAll(items);
    }

    public boolean isOperateItemHidden(String column, int row, String item) {
        return hiddenItems.getOrDefault(column, new HashMap<>()).getOrDefault(row, new HashSet<>()).contains(item);
    }
}
