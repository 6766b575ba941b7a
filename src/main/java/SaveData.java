import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps the save slots and the high-score table in one record of a MIDP record store: the slot
 * count, then the three slots (name, stage), then the five high scores (name, score).
 */
public final class SaveData {

    private static final String STORE_NAME = "save";

    /** Writes GameCanvas's slots and high scores, replacing the stored record. */
    public static void save() {
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(GameCanvas.slotCount);
            for (int i = 0; i < 3; i++) {
                out.writeUTF(GameCanvas.slotNames[i]);
                out.writeInt(GameCanvas.slotStages[i]);
            }
            for (int i = 0; i < 5; i++) {
                out.writeUTF(GameCanvas.highScoreNames[i]);
                out.writeInt(GameCanvas.highScores[i]);
            }
            byte[] data = bytes.toByteArray();
            store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(store);
        }
    }

    /** Reads the stored record; with nothing stored yet it sets GameCanvas.useDefaultScores. */
    public static void load() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() == 0) {
                GameCanvas.useDefaultScores = true;
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            GameCanvas.slotCount = in.readInt();
            for (int i = 0; i < 3; i++) {
                GameCanvas.slotNames[i] = in.readUTF();
                GameCanvas.slotStages[i] = in.readInt();
            }
            for (int i = 0; i < 5; i++) {
                GameCanvas.highScoreNames[i] = in.readUTF();
                GameCanvas.highScores[i] = in.readInt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
