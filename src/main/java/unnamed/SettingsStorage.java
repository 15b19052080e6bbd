/*
 * Both settings tables go through the same load and save pair, keyed by a fixed record store name.
 * Each call opens the store, creating it if absent, finds its single record through firstRecordId,
 * reads or writes it, and closes the store in a finally block. save encodes the whole table before
 * it opens the store, so an encoding failure leaves the stored record untouched.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The controller settings tables, each kept in its own record store as one record: int count,
 * then count pairs of UTF key and UTF value (String keys and values only). A table never stored
 * loads empty. Record store failures come out as IOException.
 */
final class SettingsStorage {
    private static final String PERSISTENT = "zp.persistent";
    private static final String SESSION = "zp.session";

    private SettingsStorage() {
    }

    static Hashtable loadPersistent() throws IOException {
        return load(PERSISTENT);
    }

    static Hashtable loadSession() throws IOException {
        return load(SESSION);
    }

    static void savePersistent(Hashtable table) throws IOException {
        save(PERSISTENT, table);
    }

    static void saveSession(Hashtable table) throws IOException {
        save(SESSION, table);
    }

    private static Hashtable load(String name) throws IOException {
        Hashtable table = new Hashtable();
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            int id = firstRecordId(store);
            // Record ids in RMS start at 1, so 0 is free to mean "no record yet" and gives an
            // empty table.
            if (id != 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
                // A count of zero or less reads nothing and leaves the table empty.
                for (int count = in.readInt(); count > 0; count--) {
                    String key = in.readUTF();
                    table.put(key, in.readUTF());
                }
            }
        } catch (RecordStoreException e) {
            throw new IOException(e.toString());
        } finally {
            // The store is closed on every path. An exception from close can replace the one
            // already thrown.
            close(store);
        }
        return table;
    }

    private static void save(String name, Hashtable table) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Every key and value is cast to String, so any other type throws ClassCastException, and
        // writeUTF throws for strings over 65535 encoded bytes.
        out.writeInt(table.size());
        for (Enumeration keys = table.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            out.writeUTF(key);
            out.writeUTF((String) table.get(key));
        }
        byte[] data = bytes.toByteArray();
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            int id = firstRecordId(store);
            // Overwriting the existing record keeps exactly one record per store. addRecord runs
            // only on the first save.
            if (id != 0)
                store.setRecord(id, data, 0, data.length);
            else
                store.addRecord(data, 0, data.length);
        } catch (RecordStoreException e) {
            throw new IOException(e.toString());
        } finally {
            close(store);
        }
    }

    /** The id of the store's record, or 0 if it has none. */
    private static int firstRecordId(RecordStore store) throws RecordStoreException {
        // No filter or comparator is given, so the enumeration's order is unspecified. With one
        // record kept per store, it returns that record.
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        try {
            return records.hasNextElement() ? records.nextRecordId() : 0;
        } finally {
            // destroy releases the enumeration's resources even when nextRecordId throws.
            records.destroy();
        }
    }

    private static void close(RecordStore store) throws IOException {
        if (store == null)
            return;
        try {
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            throw new IOException(e.toString());
        }
    }
}
