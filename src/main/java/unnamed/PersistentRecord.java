/*
 * Serialises subclass data into two single-record RMS stores, with game state in store "a" and
 * options in store "b", and reads a store's record back as raw bytes. Each save fills an in-memory
 * DataOutputStream through the subclass's write method, then writeRecord replaces that store's
 * contents. A save does nothing unless its enable flag is set.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public abstract class PersistentRecord extends SizedDisplay {
    public boolean primaryEnabled;
    public boolean secondaryEnabled;

    protected PersistentRecord() {
    }

    /**
     * Returns true only when primaryEnabled is set, writeState returns true and the record is
     * stored.
     */
    public final boolean savePrimary(final int bufferSize) {
        if (!primaryEnabled) {
            return false;
        }

        final ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
        final DataOutputStream output = new DataOutputStream(outBuffer);
        boolean success = false;

        try {
            try {
                // Nothing is stored if writeState returns false; any exception also reports
                // failure.
                if (writeState(output)) {
                    output.flush();
                    success = writeRecord(outBuffer.toByteArray(), "a");
                }
            } finally {
                output.close();
            }
        } catch (Exception ignore) {
        }

        return success;
    }

    public final boolean saveSecondary(final int bufferSize) {
        if (!secondaryEnabled) {
            return false;
        }

        final ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
        final DataOutputStream output = new DataOutputStream(outBuffer);
        boolean success = false;

        try {
            try {
                // Unlike the primary save, the result of writeOptions is ignored and
                // the record is always written.
                writeOptions(output);
                output.flush();
                success = writeRecord(outBuffer.toByteArray(), "b");
            } finally {
                output.close();
            }
        } catch (Exception ignore) {
        }

        return success;
    }

    public abstract void readState(final DataInputStream p0);

    public abstract boolean writeState(final DataOutputStream p0);

    public abstract void readOptions(final DataInputStream p0);

    public abstract boolean writeOptions(final DataOutputStream p0);

    /**
     * Deletes the store first, so openRecordStore creates it empty and addRecord gives the payload
     * record ID 1, the ID that readRecord reads. setRecord runs only if the store still holds
     * records after that. Any exception makes the result false.
     */
    private static boolean writeRecord(final byte[] payload, final String recordName) {
        boolean success = true;

        try {
            RecordStore store = null;
            try {
                RecordStore.deleteRecordStore(recordName);
            } catch (Exception ignore) {
            }

            store = RecordStore.openRecordStore(recordName, true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(payload, 0, payload.length);
                } else {
                    store.setRecord(1, payload, 0, payload.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            success = false;
        }

        return success;
    }

    /**
     * Opens the store without creating it, so a missing store, like any other failure, gives null.
     */
    public static byte[] readRecord(final String recordName) {
        byte[] data;
        try {
            final RecordStore store = RecordStore.openRecordStore(recordName, false);
            try {
                data = store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            data = null;
        }

        return data;
    }
}
