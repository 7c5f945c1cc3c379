package jukebox;

import javax.microedition.rms.RecordStore;

/**
 * Stand-in for the outside demo service that the game asks for its plays and its sound setting.
 * It answers as an unpaid demo: PLAYS plays, each use kept in the record store "jukebox" and never
 * given back by a start, a setting or a date. No store is present, so nothing can be bought.
 * Record 1 holds the plays left, record 2 the sound setting (1 on, 0 off).
 */
public final class JukeboxState {
    private static final int PLAYS = 3;

    // the stored sound setting
    public static boolean enabled = read(2, 1) == 1;

    private static boolean counted = false;

    private JukeboxState() {
    }

    // plays left
    public static int getState() {
        return read(1, PLAYS);
    }

    // A play starts being counted; the game may say so more than once at its start, so one run
    // uses one play.
    public static void onTimerStart() {
        if (!counted) {
            counted = true;
            write(1, Math.max(0, getState() - 1));
        }
    }

    public static void onExit() {
        System.out.println("jukebox: no store is present here, nothing was bought");
    }

    public static void setEnabled(boolean on) {
        enabled = on;
        write(2, on ? 1 : 0);
    }

    private static int read(int record, int otherwise) {
        try {
            RecordStore store = RecordStore.openRecordStore("jukebox", true);
            try {
                return store.getNumRecords() >= record ? store.getRecord(record)[0] : otherwise;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return otherwise;
        }
    }

    private static void write(int record, int value) {
        try {
            RecordStore store = RecordStore.openRecordStore("jukebox", true);
            try {
                while (store.getNumRecords() < 2) {
                    store.addRecord(new byte[] {(byte) (store.getNumRecords() == 0 ? PLAYS : 1)}, 0, 1);
                }
                store.setRecord(record, new byte[] {(byte) value}, 0, 1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
