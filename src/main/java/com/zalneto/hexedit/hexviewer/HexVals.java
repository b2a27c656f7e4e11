/*
 * Shared state for a file reader in the hex viewer: subclasses supply read, read2 and close, while
 * this class keeps the open state, size, change range and positions as public fields that callers
 * read and write directly. Compare mode links two instances to each other, and the listener
 * carries view, selection, open and failure events back to the UI.
 */
package com.zalneto.hexedit.hexviewer;

/*
Abstract base for the ways of reading a file in the hex viewer.
Holds the file state, the changed range and the compare mode partner.
 */
public abstract class HexVals {
    public OnUpdateListener updListener;
    public HexVals compare_vals; // partner in compare mode
    public boolean CHANGE = false;
    public long
            START_CHANGE = 0,
            STOP_CHANGE = 0,
            FILE_SIZE = 0,
            NOW_POS = 0,
            NOW_POS_R = 0;
    /**
     * Always reports idle here; subclasses may override it.
     */
    public boolean isReaderBusy() {
        return false;
    }
    public abstract int read(byte[] buf, long position, int count);
    public abstract int read2(byte[] buf, long position, int count);

    public String FILENAME = "";

    public boolean isCompareModeEnabled() {
        return compare_vals!=null;
    }
    public void disableCompareMode() {
        // Unlinks both sides, so neither instance keeps pointing at the other.
        if (compare_vals != null) {
            compare_vals.compare_vals = null;
            compare_vals = null;
        }
    }
    public void enableCompareMode(HexVals vals) {
        if (vals != null) {
            // Links both ways, so either instance can reach its partner; a null argument leaves
            // the current state unchanged.
            vals.compare_vals = this;
            compare_vals = vals;
        }
    }

    public boolean isFileOpened() {
        return STATE == STATE_OK;
    }

    // STATE_OK or STATE_NO_OPENED
    public int STATE = -1;
    public static final int STATE_NO_OPENED = -1,
    STATE_OK = 0;
    public abstract void close();
    public HexVals() {
        FILENAME = "";
        FILE_SIZE = 0;
        STATE = STATE_NO_OPENED;
    }
    public HexVals(String filename) {
        FILENAME = filename;
        FILE_SIZE = 0;
        // Marks the file as open without opening anything; a subclass that can fail to open must
        // set STATE again itself.
        STATE = STATE_OK;
    }
    public void setOnUpdateListener(OnUpdateListener listener) {
        updListener = listener;
    }
    public interface OnUpdateListener {
        void onUpdate();        // Update View
        void onSelect(long startsel,long stopsel);       // Select
        void onInitFailed(String filename, int errcode);

        void onOpen(Object vals, boolean opened);
    }
}
