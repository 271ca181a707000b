/*
 * Wraps one record store whose records are UTF-8 strings; open must come before any other call,
 * and close releases the store and sets the field to null.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// 以字符串为记录的 RecordStore
public class SaveStore {
    private RecordStore store;

    public void open(String name) throws RecordStoreException {
        store = RecordStore.openRecordStore(name, true);
    }

    /**
     * Asking for the size tests whether the id exists: InvalidRecordIDException means it does not,
     * and other store errors propagate.
     */
    public boolean hasRecord(int id) throws RecordStoreException {
        try {
            store.getRecordSize(id);
            return true;
        } catch (InvalidRecordIDException e) {
            return false;
        }
    }

    public String getRecord(int id) throws Exception {
        return new String(store.getRecord(id), "UTF-8");
    }

    // 没有这条记录时添加
    public void setRecord(int id, String value) throws Exception {
        byte[] data = value.getBytes("UTF-8");

        if (hasRecord(id)) {
            store.setRecord(id, data, 0, data.length);
        } else {
            store.addRecord(data, 0, data.length);
        }
    }

    public void close() throws RecordStoreException {
        store.closeRecordStore();
        store = null;
    }
}
