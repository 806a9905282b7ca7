/*
 * Wraps a named RMS record store that every call opens and closes again before returning, so no
 * store stays open between calls. Every failure is swallowed: count falls back to 0, saveRecord
 * returns the handle it was given, and readRecord returns null.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class RecordStorage {
    /**
     * The instance of RecordStore used to save data to.
     */
    public RecordStore store;
    
    /**
     * The name of the RecordStore.
     */
    public String name;
    
    ///////////////////////////////
    // public RecordStorage methods
    
    /**
     * Creates a RecordStorage.
     * 
     * @param name   the RecordStore name
     */
    public RecordStorage(String name) {
        this.name = name;
    }
    
    
        
    ///////////////////////////////
    // public final RecordStorage methods
    
    /**
     * Returns the number of saved records on the internal store.
     */
    public final int count() {
        int count = 0;

        try {
            // Opening with create set to true makes a missing store count as empty instead of
            // failing.
            store = RecordStore.openRecordStore(name, true);
            count = store.getNumRecords();

            
            
            store.closeRecordStore();

        } catch (Exception e) {}

        return count;
    }
    
    /**
     * Saves a record to the internal storage.
     * @param handle The handle of the record.
     * @param data The data to be saved.
     * @return The handle of record.
     */
    public final int saveRecord(int handle, byte[] data) {
        try {
            store = RecordStore.openRecordStore(name, true);
            // getRecord serves as an existence probe. An existing id is overwritten in place, and
            // an InvalidRecordIDException leads to addRecord, whose new id replaces handle, so the
            // returned id can differ from the one passed in.
            try {
                store.getRecord(handle);
                store.setRecord(handle, data, 0, data.length);
            } catch (InvalidRecordIDException irie) {
                handle = store.addRecord(data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {}

        return handle;
    }
    
    /**
     * Returns the byte array containing the saved record data, if
     * successful.
     * @param handle The handle of the record.
     * @return The saved data, or null on failure.
     */
    public final byte[] readRecord(int handle) {
        try {
            // create is false here, so a missing store fails to open and the method returns null;
            // the finally block closes the store even on the successful return.
            store = RecordStore.openRecordStore(name, false);
            try {
                return store.getRecord(handle);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {}

        return null;
    }
    
    
}
