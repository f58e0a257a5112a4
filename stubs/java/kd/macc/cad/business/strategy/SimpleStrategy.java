// Stand-in of another module's default field selection strategy: every field and entry.
package kd.macc.cad.business.strategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;

public class SimpleStrategy implements IColsSelectStrategy {
    public boolean filterPro(IDataEntityProperty pro) {
        return true;
    }

    public boolean filterEntryPro(EntryType pro) {
        return true;
    }
}
