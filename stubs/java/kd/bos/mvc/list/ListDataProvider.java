// Stand-in of the host platform's list data provider: a page of the list's records from the stand-in store.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> filters = new ArrayList<>();

    /** Called by the stand-in list runtime with the list's entity and filters. */
    public void setQuery(String entityId, List<QFilter> filters) {
        this.entityId = entityId;
        this.filters = filters;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection page = new DynamicObjectCollection();
        List<DynamicObject> all = Store.load(entityId, filters.toArray(new QFilter[0]));
        for (int i = start; i < all.size() && i < start + limit; i++) {
            page.add(all.get(i));
        }
        return page;
    }
}
