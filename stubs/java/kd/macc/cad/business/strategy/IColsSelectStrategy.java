// Stand-in of another module's field selection strategy.
package kd.macc.cad.business.strategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;

public interface IColsSelectStrategy {
    boolean filterPro(IDataEntityProperty pro);

    boolean filterEntryPro(EntryType pro);
}
