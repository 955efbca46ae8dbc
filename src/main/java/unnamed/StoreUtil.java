/*
 * Static helpers for the device record store, plus small utilities: a lazily seeded random source,
 * a key string builder and a byte-array hash. Each record store method opens the named store, does
 * one operation and closes it again. Failures become a false, null or -1 result instead of an
 * exception, and callers never hold a store open between calls.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class StoreUtil {

    /**
     * Created on the first call to randomBelow, seeded from the clock.
     */
    private static Random random = null;

    public static final int randomBelow(int range) {
        if (random == null) random = new Random(System.currentTimeMillis());
        return Math.abs(random.nextInt()) % range;
    }

    /**
     * Joins six numbers with underscores, so 1, 2, 3, 4, 5, 6 gives 1_2_3_4_5_6.
     */
    public static final String toKeyString(int a, int b, int c, int d, int e, int f) {
        return new StringBuffer().append(a).append("_").append(b).append("_")
                .append(c).append("_").append(d).append("_").append(e).append("_").append(f).toString();
    }

    // One-at-a-time style hash over both arrays; mode selects a 32, 16 or 8 bit result.
    public static final int checksum(int seed, byte[] first, byte[] second, int mode) {
        int hash = seed;
        // Any other mode returns the seed unchanged, with neither array read.
        if (mode == 2 || mode == 4 || mode == 8) {
            if (first != null) {
                for (int i = 0; i < first.length; i++) {
                    // Bytes are added as signed values, so 0xFF contributes -1, not 255.
                    hash += first[i];
                    hash += hash << 10;
                    hash ^= hash >> 6;
                }
            }
            if (second != null) {
                for (int i = 0; i < second.length; i++) {
                    hash += second[i];
                    hash += hash << 10;
                    hash ^= hash >> 6;
                }
            }
            // Final mixing runs once, after both arrays; mode 4 returns this 32 bit value as is.
            hash += hash << 3;
            hash ^= hash >> 11;
            hash += hash << 15;
            if (mode != 4) {
                // Folds the high half onto the low half, giving a 16 bit result for mode == 2 and a
                // step toward 8 bits for mode == 8.
                hash = (hash >> 16 & 65535) ^ (hash & 65535);
                if (mode != 2) {
                    // Mode 8 folds the 16 bit value once more, ending in the range 0 to 255.
                    hash = (hash >> 8 & 255) ^ (hash & 255);
                }
            }
        }
        return hash;
    }

    public static final boolean writeRecord(String name, int recordId, byte data[]) {
        boolean written = true;
        RecordStore recordstore = null;
        try {
            // Passing true creates the store if it does not exist yet.
            recordstore = RecordStore.openRecordStore(name, true);
            byte filler[] = {0};
            // pad the store with placeholder records until record recordId exists
            while (recordstore.getNumRecords() < recordId) recordstore.addRecord(filler, 0, filler.length);
            // Record IDs in a new store start at 1. For an empty store and recordId 3, the loop
            // adds records 1 to 3 and this line overwrites record 3; a recordId of 0 or below
            // fails and gives false.
            recordstore.setRecord(recordId, data, 0, data.length);
            recordstore.closeRecordStore();
        } catch (Exception ex) {
            // Any failure, including a null array, gives false; a store already opened is closed.
            written = false;
            try {
                if (recordstore != null) recordstore.closeRecordStore();
            } catch (Exception e) {
            }
        }

        return written;
    }

    public static final byte[] readRecord(String name, int recordId) {
        byte data[] = null;
        RecordStore recordstore = null;
        try {
            // Opening with create set to true means reading from a missing store creates an empty
            // one. A missing record or any other failure leaves data null.
            recordstore = RecordStore.openRecordStore(name, true);
            data = new byte[recordstore.getRecordSize(recordId)];
            System.arraycopy(recordstore.getRecord(recordId), 0, data, 0, data.length);
        } catch (InvalidRecordIDException e) {
        } catch (Exception e) {

        } finally {
            try {
                if (recordstore != null) recordstore.closeRecordStore();
            } catch (Exception e) {
            }
        }

        return data;
    }

    /**
     * Any error, including a missing store, is swallowed.
     */
    public static final void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception ex) {
        }
    }

    /**
     * Returns null when readRecord fails, otherwise a stream over the record bytes held in memory.
     */
    public static final DataInputStream openRecordStream(String name, int recordId) {
        DataInputStream datainputstream = null;
        byte data[];
        if ((data = readRecord(name, recordId)) != null)
            datainputstream = new DataInputStream(new ByteArrayInputStream(data));
        return datainputstream;
    }

    public static final int getRecordSize(String name, int recordId) {
        int size = -1;
        RecordStore recordstore = null;
        try {
            // Unlike readRecord, this does not create the store; -1 means the store or the record
            // could not be read.
            recordstore = RecordStore.openRecordStore(name, false);
            size = recordstore.getRecordSize(recordId);
        } catch (Exception ex) {
        } finally {
            try {
                if (recordstore != null) recordstore.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return size;
    }

}
