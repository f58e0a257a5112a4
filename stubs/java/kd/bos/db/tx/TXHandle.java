// Stand-in of the host platform's transaction handle: closing undoes its saves when marked for rollback.
package kd.bos.db.tx;

import standin.Store;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    TXHandle() {
        Store.beginTx();
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        Store.endTx(rollback);
    }
}
