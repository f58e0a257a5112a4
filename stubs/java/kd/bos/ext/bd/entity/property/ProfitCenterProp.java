// Stand-in of the host platform's profit center field: base data of bd_profitcenter.
package kd.bos.ext.bd.entity.property;

import kd.bos.entity.property.BasedataProp;

public class ProfitCenterProp extends BasedataProp {
    public ProfitCenterProp(String name, String displayName) {
        super(name, displayName, "bd_profitcenter");
    }
}
