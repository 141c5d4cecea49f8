// Plain stand-in of the platform's TXHandle: on close after markRollback the store is put back as it was at the start.
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;

public class TXHandle implements AutoCloseable {
    private final Map<String, Map<String, DynamicObject>> snapshot = DataStore.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            DataStore.restore(snapshot);
        }
    }
}
