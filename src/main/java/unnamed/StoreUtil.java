package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class StoreUtil {

    private static Random random = null;

    /**
     * The result lies in 0..range-1 for a positive range; Math.abs of Integer.MIN_VALUE stays
     * negative, so a negative result can still come out. The generator is seeded from the clock on
     * first use.
     */
    public static final int randomBelow(int range) {
        if (random == null) random = new Random(System.currentTimeMillis());
        return Math.abs(random.nextInt()) % range;
    }

    /**
     * Joins the six values with underscores, e.g. 1,2,3,4,5,6 gives "1_2_3_4_5_6".
     */
    public static final String toKeyString(int a, int b, int c, int d, int e, int f) {
        return new StringBuffer().append(a).append("_").append(b).append("_")
                .append(c).append("_").append(d).append("_").append(e).append("_").append(f).toString();
    }

    // One-at-a-time style hash over both arrays; k selects a 32, 16 or 8 bit result.
    public static final int checksum(int i, byte[] bData1, byte[] bData2, int k) {
        int i2 = i;
        // Any other k returns the seed i unchanged, with neither array read.
        if (k == 2 || k == 4 || k == 8) {
            if (bData1 != null) {
                for (int l = 0; l < bData1.length; l++) {
                    // Bytes are added signed, so 0xFF adds -1; other hashes over the same data
                    // must do the same.
                    i2 += bData1[l];
                    i2 += i2 << 10;
                    i2 ^= i2 >> 6;
                }
            }
            if (bData2 != null) {
                for (int i1 = 0; i1 < bData2.length; i1++) {
                    i2 += bData2[i1];
                    i2 += i2 << 10;
                    i2 ^= i2 >> 6;
                }
            }
            i2 += i2 << 3;
            i2 ^= i2 >> 11;
            i2 += i2 << 15;
            if (k != 4) {
                // Folds the high half onto the low half, giving a 16 bit result for k == 2 and a
                // step toward 8 bits for k == 8.
                i2 = (i2 >> 16 & 65535) ^ (i2 & 65535);
                if (k != 2) {
                    i2 = (i2 >> 8 & 255) ^ (i2 & 255);
                }
            }
        }
        return i2;
    }

    public static final boolean writeRecord(String s, int i, byte abyte0[]) {
        boolean flag = true;
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore(s, true);
            byte data[] = {0};
            // pad the store with placeholder records until record i exists
            while (recordstore.getNumRecords() < i) recordstore.addRecord(data, 0, data.length);
            recordstore.setRecord(i, abyte0, 0, abyte0.length);
            recordstore.closeRecordStore();
        } catch (Exception ex) {
            // Any failure, including a null array, gives false; a store already opened is closed.
            flag = false;
            try {
                if (recordstore != null) recordstore.closeRecordStore();
            } catch (Exception e) {
            }
        }

        return flag;
    }

    public static final byte[] readRecord(String s, int i) {
        byte abyte0[] = null;
        RecordStore recordstore = null;
        try {
            // Opening with create true makes an empty store when the name is new; the missing
            // record then ends in the catch and null is returned.
            recordstore = RecordStore.openRecordStore(s, true);
            abyte0 = new byte[recordstore.getRecordSize(i)];
            System.arraycopy(recordstore.getRecord(i), 0, abyte0, 0, abyte0.length);
        } catch (InvalidRecordIDException e) {
        } catch (Exception e) {

        } finally {
            try {
                if (recordstore != null) recordstore.closeRecordStore();
            } catch (Exception e) {
            }
        }

        return abyte0;
    }

    public static final void deleteStore(String s) {
        try {
            RecordStore.deleteRecordStore(s);
        } catch (Exception ex) {
        }
    }

    /**
     * Returns null when the record cannot be read.
     */
    public static final DataInputStream openRecordStream(String s, int i) {
        DataInputStream datainputstream = null;
        byte abyte0[];
        if ((abyte0 = readRecord(s, i)) != null)
            datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0));
        return datainputstream;
    }

    public static final int getRecordSize2(String s, int i) {
        int j = -1;
        RecordStore recordstore = null;
        try {
            // Create is false here, so a missing store gives -1 instead of a new store.
            recordstore = RecordStore.openRecordStore(s, false);
            j = recordstore.getRecordSize(i);
        } catch (Exception ex) {
        } finally {
            try {
                if (recordstore != null) recordstore.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return j;
    }

}
