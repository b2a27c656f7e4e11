/*
 * Shows a window of a file's bytes as a grid of hex, decimal or octal cells, with row addresses
 * and a text column, and draws it through a HexDraw view. The view's configure, scroll and select
 * callbacks change the shared HexVals now_vals (NOW_POS and the selection fields) and then call
 * viewer(). viewer() reads the visible window with reader() into READ_BUFFER, reads the compare
 * file too when one is set, fills the per-cell string and color arrays and hands them to
 * HexDraw.paint. The grid arrays are allocated in the view's configure callback, so drawing is
 * skipped until hexView.CONFIGURED is set. Work posted while the fragment is paused is queued
 * until onResume.
 */
package com.zalneto.hexedit.hexviewer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zalneto.hexedit.HexStaticVals;
import com.zalneto.hexedit.Utils;
import com.zalneto.hexedit.dialogs.InfoDialog;
import com.zalneto.hexedit.errors.Errors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

// fragment showing hex information
public class HexFragmentSimple extends Fragment {
    // table for byte to hex convertion
    private static final String table = "0123456789abcdef";
    // context
    public Context context;
    // hex table view
    public HexDraw hexView;
    // settings
    public SharedPreferences mSettings;

    /**
     * Grid width and height in cells, copied from hexView in onConfigure. Both stay 0 until then,
     * so getLinesCount and getCurrentLine return 0 in that state.
     */
    private int view_w_col = 0, view_h_col = 0;
    // address length in bytes
    private int addr_len = 4;

    // setting for views
    public int mode_dec_hex = 0; // hex, dec, oct
    /**
     * Loaded from the "display_addrs" setting; when false, viewer skips rebuilding the address
     * column.
     */
    private boolean display_addrs = true;
    /**
     * Loaded from the "display_text" setting; when false, viewer skips rebuilding the text column.
     */
    private boolean display_text = true;
    /**
     * When true, the text column replaces unprintable characters with '.', and is_utf8 accepts
     * only 1- and 2-byte sequences.
     */
    private boolean optimize_text = true;

    // file stream buffer
    private int READ_BYTES = 1024 * 4;
    // currently read
    private int READ_LENGTH = 0;
    // readed compare buffer length
    private int COMPARE_READ_LENGTH = 0;

    /**
     * Holds the bytes read at NOW_POS_R. Cells index it at NOW_POS - NOW_POS_R + i, which is 0 + i
     * after a successful read.
     */
    private byte[] READ_BUFFER = new byte[16384]; // 16 KB, more when the grid needs it
    /**
     * Holds the compare file's bytes, read at the same position so that cell i of both buffers can
     * be compared directly.
     */
    private byte[] READ_BUFFER_COMPARE = new byte[16384];

    // colors
    private int change_color, hex_color, hex_pale_color, std_color, edited_color;
    /**
     * Background color for cells whose byte differs from the compare file.
     */
    private int compare_not_match_color;

    /// sub buffers
    // address rows
    private String[] addr_lines;
    // hex view rows
    private String[] hex_lines;
    // ascii view rows
    private String[] ascii_lines;
    // view colors
    private int[] hex_txt_color;
    /**
     * Each cell's background color. The selection color overrides the mismatch color here.
     */
    private int[] hex_bkg_color;
    /**
     * Set to change_color only on the cell holding the selection's highest offset, which marks the
     * cursor cell.
     */
    private int[] hex_bkg_ch_color;
    // ascii color bg
    private int[] ascii_bkg_color;

    /**
     * FIFO queue of work posted while the fragment is not resumed.
     */
    private LinkedList<Runnable> execDeque = new LinkedList<Runnable>();
    /**
     * Starts true, so anything posted before the first onResume waits in the queue.
     */
    private boolean isPaused = true;

    // main hex struct
    public HexVals now_vals;

    /**
     * Short toast centered on screen with a 25 px vertical offset, built from the application
     * context.
     */
    public void show_msg(String s){
        Toast toast = Toast.makeText(context.getApplicationContext(), s, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 25);
        toast.show();
    }

    /**
     * Runs r at once while the fragment is resumed; otherwise it is queued and run later by
     * onResume in posting order.
     */
    public void post(Runnable r){
        if (isPaused){
            execDeque.add(r);
        } else {
            r.run();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before draining, so a queued runnable that posts again runs at once
        // instead of being queued again.
        isPaused = false;
        while (!execDeque.isEmpty()) {
            execDeque.removeFirst().run();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // From here on, post() queues work until the next onResume.
        isPaused = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Keeps this instance across configuration changes, so now_vals and the buffers
            // survive. An IllegalStateException is ignored, which leaves the fragment not
            // retained.
            setRetainInstance(true);
        } catch (IllegalStateException e) { }
        context = getActivity();

        // Settings come from the private "settings" preferences. configure() loads the flags and
        // theme colors before any view exists.
        mSettings = context.getSharedPreferences("settings",
                Context.MODE_PRIVATE);
        configure();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new HexDraw is built each time, and its listeners are attached before it is returned.
        // The charset comes from the "encoding_str" setting, with the charset at index 0 as the
        // default.
        this.context = getActivity();

        hexView = new HexDraw(context);
        set_view_listeners();

        // set encoding
        Encoding.setCharset(mSettings.getString("encoding_str", Encoding.getCharsetByIndex(0)));

        // start configuring
        if (HexStaticVals.first_launch)
            hexView.configure_first_launch(Utils.get_display_width(context), Utils.get_display_height(context));

        return hexView;
    }

    /// compare mode
    public void enableCompareMode(HexVals vals_test){
        // Redraws so that mismatching cells get compare_not_match_color.
        now_vals.enableCompareMode(vals_test);
        viewer();
    }

    public void disableCompareMode(){
        now_vals.disableCompareMode();
        viewer();
    }

    public boolean isCompareModeEnabled(){
        // Compare mode is on exactly while compare_vals is non-null.
        return now_vals.compare_vals != null;
    }

    /**
     * Scans both files in 64 KB chunks from the byte after the selection start (from NOW_POS when
     * nothing is selected), up to the shorter file size; returns the absolute offset of the first
     * differing byte, or -1.
     */
    public long compareSearchForward(){ // Search for a difference
        // Two 64 KB scratch buffers are allocated on each call.
        byte[] buff1 = new byte[1024 * 64];
        byte[] buff2 = new byte[1024 * 64];

        long MAXLEN = Math.min(now_vals.FILE_SIZE, now_vals.compare_vals.FILE_SIZE);
        // When a selection exists, the scan starts one past its lower end; e.g. a selection of
        // 10..20 starts at 11.
        for (long nowpos = now_vals.CHANGE ? Math.min(now_vals.START_CHANGE, now_vals.STOP_CHANGE) + 1 : now_vals.NOW_POS; nowpos < MAXLEN; ){
            // need_error false selects read2 instead of read. A negative result from either file
            // ends the search through the st_len check.
            int s1 = reader(now_vals, buff1, nowpos, 1024 * 64, false);
            int s2 = reader(now_vals.compare_vals, buff2, nowpos, 1024 * 64, false);

            int st_len = Math.min(s1, s2);
            // A failed, refused or empty read ends the search.
            if (st_len <= 0) break;

            for (int i=0;i<st_len;i++){
                if (buff1[i] != buff2[i]){ // found !
                    return nowpos + i;
                }
            }

            // Advances by the bytes compared; e.g. with a shorter file of 100000 bytes from 0, the
            // first chunk covers 0..65535 and the second covers 65536..99999, which is 34464
            // bytes.
            nowpos += st_len;
        }

        return -1; // Not found
    }

    public long compareSearchBack(){
        byte[] buff1 = new byte[1024 * 64];
        byte[] buff2 = new byte[1024 * 64];

        // Differences are looked for before the selection start (before NOW_POS when nothing is
        // selected). The window starts 64 KB before it, clamped so a full 64 KB window fits in the
        // shorter file; e.g. a position of 100000 gives window start 34464.
        long end = now_vals.CHANGE ? Math.min(now_vals.START_CHANGE, now_vals.STOP_CHANGE) : now_vals.NOW_POS;
        // Neither file may have less than a full window after the start, and the start is clamped
        // at 0 for files smaller than 64 KB.
        long MAXLEN = Math.min(now_vals.FILE_SIZE - 1024*64, now_vals.compare_vals.FILE_SIZE - 1024*64);
        MAXLEN       = Math.max(0, MAXLEN);
        long nowpos2 = Math.max(0, end - 1024*64);

        long MAXPOS = Math.min(MAXLEN, nowpos2);

        // With end 100000, the first window scans 34464..99999 downward. The next window starts at
        // max(0, 34464 - 65536) = 0 and scans 0..65535. The search stops after the window at 0.
        for (long nowpos = MAXPOS; nowpos >= 0; ){
            int s1 = reader(now_vals, buff1, nowpos, 1024 * 64, false);
            int s2 = reader(now_vals.compare_vals, buff2, nowpos, 1024 * 64, false);

            int st_len = Math.min(s1, s2);
            if (st_len <= 0) break;

            // Each window is scanned backward from its end or from the position, whichever is
            // lower, so the highest differing offset before the position is returned.
            for (int i=(int)Math.min(st_len, end - nowpos)-1; i>=0; i--){
                if (buff1[i] != buff2[i]){ // found !
                    return nowpos + i;
                }
            }
            if (nowpos != 0) {
                nowpos = Math.max(0, nowpos - st_len);
            } else {
                break;
            }
        }

        return -1; // Not found
    }

    /**
     * Public entry that switches the displayed tab.
     */
    public void showTab(HexVals vals) {
        show_tab(vals);
    }

    /**
     * Creates a HexValsSimple for the path and attaches this fragment's update listener, so its
     * open, fail and select events reach this view.
     */
    public HexVals creatTab(String path) {
        HexVals vals = new HexValsSimple(path);
        // set listeners
        setValsListeners(vals);
        return vals;
    }

    public void setValsListeners(HexVals vals){
        vals.setOnUpdateListener(onUpdateListener);
    }

    /**
     * Each callback hands its work to runOnUiThread, so the view and the cell arrays are touched
     * only on the UI thread. Redraws are skipped until the view is configured.
     */
    private HexVals.OnUpdateListener onUpdateListener = new HexVals.OnUpdateListener() {
        @Override
        public void onUpdate() {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (hexView.CONFIGURED) {
                        viewer();
                    }
                }
            });
        }

        @Override
        public void onOpen(Object vals, boolean opened) {
            // Only the tab currently shown triggers a redraw; opens of other tabs are ignored.
            if (opened && vals == now_vals) { // vals is opened
                // show
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (hexView.CONFIGURED) {
                            viewer();
                        }
                    }
                });
            }
        }

        @Override
        public void onInitFailed(final String path, final int error) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // show info dialog
                    InfoDialog messageBox = InfoDialog.getInstance("Error: can not open " + Utils.get_file_name(path) + "\n" + Errors.get_error_string(error), true);
                    messageBox.show(context);
                }
            });
        }

        @Override
        public void onSelect(final long start, final long stop) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Goes through setSelection, so the selection is stored, redrawn and reported
                    // to selectListener.
                    setSelection(true, start, stop);
                }
            });
        }
    };

    // return null if had no init
    public HexVals getNowVals(){
        return now_vals;
    }

    /**
     * Scrolls so that the row holding the selection start is first on screen; e.g. START_CHANGE 37
     * with 16 columns gives NOW_POS 32. A negative start becomes 0.
     */
    public void goToSelection(){
        if (!hexView.CONFIGURED) { return; }
        now_vals.NOW_POS = Math.max(0, now_vals.START_CHANGE);
        now_vals.NOW_POS -= now_vals.NOW_POS % view_w_col;
        if (now_vals.NOW_POS < 0) { now_vals.NOW_POS = 0; }
        viewer();
    }

    /**
     * Returns true when the on/off state of the selection changes. The bounds are stored in order,
     * but the listener gets start and stop as passed.
     */
    public boolean setSelection(boolean b, long start, long stop){
        boolean result = b != now_vals.CHANGE;

        now_vals.CHANGE = b;
        now_vals.START_CHANGE = Math.min(start, stop);
        now_vals.STOP_CHANGE = Math.max(start, stop);
        viewer();

        selectListener.onSelect(b, start, stop);

        return result;
    }

    /// private methods
    // configure
    private void configure(){
        optimize_text = mSettings.getBoolean("text_optimize", true);
        display_addrs = mSettings.getBoolean("display_addrs", true);
        display_text = mSettings.getBoolean("display_text", true);
        mode_dec_hex = mSettings.getInt("view_dec_hex", 0);
        int addr_len_name = mSettings.getInt("addr_len", 0);

        switch (addr_len_name){
            case 0: {
                addr_len = 4;
                break;
            }
            case 1: {
                addr_len = 8;
                break;
            }
            default:
                break;
        }

        // configure array with theme
        switch (HexStaticVals.theme){
            case 0: {
                std_color = 0x00FFFFFF;
                change_color = Color.CYAN;
                edited_color = Color.RED;
                compare_not_match_color = 0xFFD15FEE;

                hex_color = Color.BLACK;
                hex_pale_color = Color.rgb(129, 125, 125);
                break;
            }
            case 1: {
                hex_color = Color.rgb(186, 186, 186);
                hex_pale_color = Color.rgb(129, 125, 125);
                std_color = 0x00FFFFFF;
                change_color = 0xFF0000CD;
                edited_color = 0xFF8B0000;
                compare_not_match_color = 0xFF551A8B;
                break;
            }
        }
    }

    private void set_view_listeners(){
        // configure listener
        hexView.setOnConfigureListener(new HexDraw.OnConfigureListener() {
            @Override
            public void onUpdate() {
                // Called by the view to re-show the current tab after it updates.
                show_tab(now_vals);
            }

            @Override
            public void onConfigure() {
                // All cell arrays hold one entry per grid cell, e.g. 16x20 = 320. The read
                // buffers hold at least 16384 bytes and grow when a grid needs more.
                READ_BYTES = hexView.getMaxViewsCount();
                if (READ_BYTES > READ_BUFFER.length) {
                    READ_BUFFER = new byte[READ_BYTES];
                    READ_BUFFER_COMPARE = new byte[READ_BYTES];
                }
                // configure setings
                optimize_text = mSettings.getBoolean("text_optimize", true);
                display_addrs = mSettings.getBoolean("display_addrs", true);
                display_text = mSettings.getBoolean("display_text", true);
                mode_dec_hex = mSettings.getInt("view_dec_hex", 0);
                // The grid size and address length from the view replace the values configure()
                // took from the settings.
                view_w_col = hexView.get_w_col();
                view_h_col = hexView.get_h_col();
                addr_len = hexView.get_addr_len();
                hex_bkg_color = new int[view_w_col * view_h_col];
                hex_bkg_ch_color = new int[view_w_col * view_h_col];
                hex_txt_color = new int[view_w_col * view_h_col];
                hex_lines = new String[view_w_col * view_h_col];
                addr_lines = new String[view_h_col];
                ascii_lines = new String[view_h_col];
                // The text colors are stored per character, not per byte; e.g. 320 cells with a
                // 2-byte encoding give 160 entries.
                ascii_bkg_color = new int[view_w_col * view_h_col/ Encoding.encoding_bytes];
            }

            @Override
            public void onDestroy() { }
        });

        // listeners
        hexView.setOnScrollListener(new HexDraw.OnScrollListener() {
            @Override
            public boolean scrollUp(int seek_line, boolean has_reach_end) {
                // Moves back by whole rows and clamps at 0; e.g. NOW_POS 32 with 16 columns and
                // seek_line 3 gives -16, which becomes 0, and the method returns false.
                now_vals.NOW_POS -= view_w_col * seek_line;
                if (now_vals.NOW_POS < 0) {
                    now_vals.NOW_POS = 0;
                }
                return viewer() && now_vals.NOW_POS > 0;
            }

            @Override
            public boolean scrollDown(int seek_line, boolean has_reach_end) {
                now_vals.NOW_POS += view_w_col * seek_line; // scroll down
                if (has_reach_end) {
                    // At the end of the data, NOW_POS is clamped to the start of the last row,
                    // e.g. FILE_SIZE 100 with 16 columns gives 96 and FILE_SIZE 96 gives 80.
                    // max(0) covers an empty file.
                    now_vals.NOW_POS = Math.max(0, Math.min(now_vals.NOW_POS, now_vals.FILE_SIZE - 1 - (now_vals.FILE_SIZE - 1) % view_w_col));
                }
                // Returns true only when the redraw read succeeded and NOW_POS is still inside the
                // file.
                return viewer() && now_vals.NOW_POS < now_vals.FILE_SIZE;
            }

            @Override
            public long getLinesCount() {
                // Row count rounded up; e.g. FILE_SIZE 100 with 16 columns gives 6 + 1 = 7 rows.
                return (view_w_col == 0) ? 0 : now_vals.FILE_SIZE / view_w_col + (now_vals.FILE_SIZE % view_w_col == 0 ? 0 : 1);
            }

            @Override
            public long getCurrentLine() {
                // Index of the first visible row, counted from the start of the file.
                return (view_w_col == 0) ? 0 : now_vals.NOW_POS / view_w_col;
            }
        });

        hexView.setOnSelectListener(new HexDraw.OnSelectListener() {
            @Override
            public void onSelectionStart(int index) {
                now_vals.CHANGE = true;
                // index is a byte offset inside the visible grid, added directly to NOW_POS.
                // Start equals stop, so one byte is selected.
                now_vals.START_CHANGE = now_vals.NOW_POS + index;
                now_vals.STOP_CHANGE = now_vals.START_CHANGE;

                // Reports the new one-byte selection, with its bounds in order, to selectListener.
                on_select(true, Math.min(now_vals.START_CHANGE, now_vals.STOP_CHANGE), Math.max(now_vals.START_CHANGE, now_vals.STOP_CHANGE));

                viewer();
            }

            @Override
            public void onSelectionContinue(int index) {
                // Only the stop end follows the drag, so dragging before the start leaves
                // STOP_CHANGE below START_CHANGE. The drawing code orders the bounds with min and
                // max.
                now_vals.STOP_CHANGE = now_vals.NOW_POS + index;

                viewer();
            }

            @Override
            public long getSelectedBytesCount() {
                // Inclusive count for either drag direction; e.g. start 10 and stop 7 give 4.
                return (int) Math.abs(now_vals.STOP_CHANGE
                        - now_vals.START_CHANGE) + 1;
            }

            @Override
            public void onSelectionStop() {

            }
        });
    }

    /**
     * Any running scroll is stopped first. A null tab is replaced by an empty HexValsSimple, so
     * later calls still find a non-null now_vals.
     */
    private void show_tab(HexVals vals) {
        hexView.stopScroll();
        // tab == null?
        if (vals == null){
            // show empty
            now_vals = new HexValsSimple();

            // show viewer
            if (hexView.CONFIGURED) {
                viewer();
            }

            return;
        }

        // set file
        now_vals = vals;
        // Reports the stored selection of the tab being shown.
        on_select(now_vals.CHANGE, now_vals.START_CHANGE, now_vals.STOP_CHANGE);

        // align position to a row start
        if (hexView.CONFIGURED) {
            align_position();

            // show viewer
            viewer();
        }
    }

    /**
     * If NOW_POS matches the last position read successfully, it is rounded up to the next row
     * start; e.g. 37 with 16 columns gives 48. Otherwise it falls back to NOW_POS_R.
     */
    private void align_position(){
        if (now_vals.NOW_POS % view_w_col != 0) { // align selected poses
            if (now_vals.NOW_POS == now_vals.NOW_POS_R){
                now_vals.NOW_POS += view_w_col - now_vals.NOW_POS % view_w_col;
            } else { // problems with reading
                now_vals.NOW_POS = now_vals.NOW_POS_R;
            }
        }
    }

    // draw current buffers
    private void repaint(){
        // Hands all cell and line arrays to the view along with the selection color.
        if (hexView.CONFIGURED)
            hexView.paint(addr_lines, hex_lines, ascii_lines, ascii_bkg_color, hex_txt_color, hex_bkg_color, hex_bkg_ch_color, change_color);
    }

    /**
     * Returns the byte count read, or a negative code. A busy reader or an unopened file gives
     * ERROR_READER_BUSY without touching the buffer. need_error chooses read or read2. On a
     * negative read result the buffer is zeroed and an error dialog is shown.
     */
    private int reader(HexVals vals, byte[] buff, long start_pos, int bytes, boolean need_error){
        // system is reading
        if (vals.isReaderBusy()) return Errors.ERROR_READER_BUSY;

        int read_writ = Errors.ERROR_READER_BUSY;
        if (vals.isFileOpened()) {
            if (need_error){
                // read
                read_writ = vals.read(buff, start_pos, bytes);
            } else {
                read_writ = vals.read2(buff, start_pos, bytes);
            }
            if (read_writ < 0){
                // read failed
                Arrays.fill(buff, (byte)0);
                // show info dialog
                InfoDialog messageBox = InfoDialog.getInstance("Read failed" + "\n" + Errors.get_error_string(read_writ), true);
                messageBox.show(context);
            }
        }
        return read_writ;
    }

    // show read buffer, return true if read successfully
    private boolean viewer(){
        // dont draw hex view if not configured
        if (!hexView.CONFIGURED) return false;

        if (now_vals == null) return false;

        // A negative position is reset to 0, and NOW_POS_R is reset with it.
        if (now_vals.NOW_POS < 0){
            now_vals.NOW_POS_R = now_vals.NOW_POS = 0;
        }

        // READ_LENGTH is the number of cells with real data; e.g. FILE_SIZE 100, NOW_POS 96 and a
        // 320-cell grid give 4. A position past the end gives 0.
        long len = now_vals.FILE_SIZE - now_vals.NOW_POS;
        if (len > view_h_col * view_w_col){
            READ_LENGTH = view_h_col * view_w_col;
        } else if (len < 0){
            READ_LENGTH = 0;
        } else{
            READ_LENGTH = (int) len;
        }
        // read buffer
        int read_writ = reader(now_vals, READ_BUFFER, now_vals.NOW_POS, READ_BYTES, true);

        if (read_writ >= 0){ // if read was success
            // NOW_POS_R records the last position read successfully. It is used to roll back a
            // failed move and as the base offset into the buffers.
            now_vals.NOW_POS_R = now_vals.NOW_POS;
            // compare with compare to vals
            if (isCompareModeEnabled()){
                now_vals.compare_vals.NOW_POS = now_vals.NOW_POS;
                now_vals.compare_vals.NOW_POS_R = now_vals.NOW_POS_R;

                // read
                int compare_read_writ = reader(now_vals.compare_vals, READ_BUFFER_COMPARE, now_vals.NOW_POS, READ_BYTES, true);
                // If the compare read fails, the whole redraw counts as failed.
                read_writ = compare_read_writ >= 0 ? read_writ : compare_read_writ;

                // Only offsets that both buffers hold are compared; e.g. reads of 320 and 50 give
                // 50, so cells past 50 are not marked as mismatches. A negative count gives 0.
                COMPARE_READ_LENGTH = Math.max(0, Math.min(read_writ, compare_read_writ));
            }
        } else {
            // After a failed read, the position rolls back to the last good one and is realigned.
            // The arrays below are still rebuilt from the buffers as they stand.
            now_vals.NOW_POS = now_vals.NOW_POS_R;
            align_position();
        }

        // addrs
        if (display_addrs)
            view_addrs();

        // ascii
        if (display_text)
            view_ascii();

        view_hex();

        //show on screen
        repaint();

        return read_writ >= 0;
    }

    // dec hex oct
    private void view_hex(){
        // write bytes that were readed in hex
        int i = 0; // create bytes
        // The first READ_LENGTH cells hold file bytes; the loop below fills the rest of the grid.
        for (; i < READ_LENGTH; i++){
            // count colors
            hex_bkg_color[i] = std_color;
            hex_bkg_ch_color[i] = std_color;
            if (isCompareModeEnabled()){
                int index = (int) (now_vals.NOW_POS - now_vals.NOW_POS_R + i);
                // Mismatches are checked only within the range both files supplied.
                if (index < COMPARE_READ_LENGTH && READ_BUFFER[index] != READ_BUFFER_COMPARE[index]){
                    hex_bkg_color[i] = compare_not_match_color;
                }
            }

            // progress
            switch (mode_dec_hex){
                case 0: {
                    hex_lines[i] = to_hex_char(READ_BUFFER[(int) (now_vals.NOW_POS - now_vals.NOW_POS_R + i)]);
                    break;
                }
                case 1: {
                    hex_lines[i] = to_dec_oct_char(READ_BUFFER[(int) (now_vals.NOW_POS - now_vals.NOW_POS_R + i)], 10);
                    break;
                }
                case 2: {
                    hex_lines[i] = to_dec_oct_char(READ_BUFFER[(int) (now_vals.NOW_POS - now_vals.NOW_POS_R + i)], 8);
                    break;
                }
            }
            hex_txt_color[i] = hex_color;

            // count change colors
            if (now_vals.CHANGE){
                // The selection is applied last, so a selected mismatching cell shows
                // change_color.
                long min = Math.min(now_vals.START_CHANGE, now_vals.STOP_CHANGE);
                long max = Math.max(now_vals.START_CHANGE, now_vals.STOP_CHANGE);
                if (now_vals.NOW_POS + i < min || now_vals.NOW_POS + i > max){ // basic color and not changed
                    continue;
                }
                // basic color and changed
                hex_bkg_color[i] = change_color;
                // changed curcor in hex
                if (now_vals.NOW_POS + i != max) continue;
                hex_bkg_ch_color[i] = change_color;
            }
        }
        // clear other bytes
        for (; i < view_h_col * view_w_col; i++){
            hex_bkg_color[i] = std_color;
            hex_bkg_ch_color[i] = std_color;
            hex_txt_color[i] = hex_pale_color;
            // show other dots
            if (mode_dec_hex == 0){
                hex_lines[i] = "00";
            } else {
                hex_lines[i] = "000";
            }

            // count change colors
            if (now_vals.CHANGE){
                long min = Math.min(now_vals.START_CHANGE, now_vals.STOP_CHANGE);
                long max = Math.max(now_vals.START_CHANGE, now_vals.STOP_CHANGE);
                if (now_vals.NOW_POS + i < min || now_vals.NOW_POS + i > max){ // basic color and not changed
                    continue;
                }
                // basic color and changed
                hex_bkg_color[i] = change_color;
                // changed curcor in hex
                if (now_vals.NOW_POS + i != max) continue;
                hex_bkg_ch_color[i] = change_color;
            }
        }
    }

    // fill read buffer
    private void view_ascii(){
        // fill default color
        Arrays.fill(ascii_bkg_color, std_color);

        // UTF-8 has variable-length characters, so it is handled by view_utf8.
        if (Encoding.charset.equals("UTF-8")) { // UTF-8
            view_utf8();
            return;
        }

        // Decodes the visible bytes with the current charset, starting at the buffer offset of
        // NOW_POS.
        String string = Encoding.getString(READ_BUFFER, (int) (now_vals.NOW_POS - now_vals.NOW_POS_R), READ_LENGTH); // for any != utf-8
        long num_line = 0;
        StringBuilder str_builder = new StringBuilder();
        long string_len = string.length();

        // i counts characters, and each character is taken to cover Encoding.encoding_bytes bytes
        // of the file.
        for (long i = 0; now_vals.NOW_POS + Encoding.encoding_bytes * i < now_vals.FILE_SIZE && i < string_len; i++){
            char ch = string.charAt((int)i);
            if (optimize_text) { // optimize
                // Keeps printable ASCII 32..126 and the Cyrillic letters а..я and А..Я; every
                // other character becomes '.'.
                if (!((ch >= 32 && ch <= 126) || (ch >= 'а' && ch <= 'я' || ch >= 'А' && ch <= 'Я'))) {
                    ch = '.';
                }
            } else { // simple not antialiase
                // Without optimizing, only control codes up to 31 are blanked.
                if (ch <= 31)
                    ch = ' ';
            }
            str_builder.append(ch);

            // count colors
            if (now_vals.CHANGE){
                long min = Math.min(now_vals.START_CHANGE, now_vals.STOP_CHANGE);
                long max = Math.max(now_vals.START_CHANGE, now_vals.STOP_CHANGE);
                // The selection test uses the byte offset where the character starts.
                if (now_vals.NOW_POS + i*Encoding.encoding_bytes >= min && now_vals.NOW_POS + i*Encoding.encoding_bytes <= max){ // should be changed color
                    ascii_bkg_color[(int)i] = change_color;
                } else {
                    ascii_bkg_color[(int)i] = std_color;
                }
            }

            // add new line
            if ((i + 1) % (view_w_col/Encoding.encoding_bytes) == 0 && i != 0 || now_vals.NOW_POS + i * Encoding.encoding_bytes >= now_vals.FILE_SIZE - Encoding.encoding_bytes){
                // complete line view
                while (str_builder.length() < view_w_col/Encoding.encoding_bytes){
                    str_builder.append(" ");
                }
                ascii_lines[(int)num_line] = str_builder.toString();
                str_builder.setLength(0);
                num_line++;
            }
        }

        // Rows after the data are cleared.
        for (; num_line < view_h_col; num_line++){
            ascii_lines[(int)num_line] = "";
        }
    }

    // byte length of the UTF-8 character displayed at pos: 0 = not utf character
    private int is_utf8(int pos){
        byte b1 = READ_BUFFER[pos];

        // Bytes 0..127 are single-byte characters and give 1.
        if (b1 < 0){ // high bit set
            // 2 bytes charset
            if ((b1 & 0xE0) == 0xC0){
                if (READ_BUFFER.length <= (pos + 1))
                    return 0;
                byte b2 = READ_BUFFER[pos + 1];

                if ((b2 & 0xC0) == 0x80) { // ok, two byte charset
                    return 2;
                }
                return 0;
            }

            // In optimize mode, 3- and 4-byte lead bytes give 0, so view_utf8 skips them one byte
            // at a time.
            if (optimize_text) return 0;

            // 3 bytes charset
            if ((b1 & 0xF0) == 0xE0){
                if (READ_BUFFER.length <= (pos + 2))
                    return 0;
                byte b2 = READ_BUFFER[pos + 1];
                byte b3 = READ_BUFFER[pos + 2];

                if ((b2 & 0xC0) == 0x80 && (b3 & 0xC0) == 0x80)
                    return 3;
                return 0;
            }
            // 4 bytes charset
            if((b1 & 0xF8) == 0xF0) {
                if (READ_BUFFER.length <= (pos + 3))
                    return 0;
                byte b2 = READ_BUFFER[pos + 1];
                byte b3 = READ_BUFFER[pos + 2];
                byte b4 = READ_BUFFER[pos + 3];

                if ((b2 & 0xC0) == 0x80 && (b3 & 0xC0) == 0x80 && (b4 & 0xC0) == 0x80)
                    return 4; // ok, four bytes charset
            }

            return 0;
        }

        return 1;
    }

    // utf8 is not fixed lenght, so we cant use UTF8 as POS%WORDLEN
    private void view_utf8(){
        // Parallel lists that hold each decoded character and its byte offset from NOW_POS.
        ArrayList<String> utf8str = new ArrayList<String>();
        ArrayList<Integer> strinds = new ArrayList<Integer>();

        for (int i = 0; i < view_h_col; i++) {
            ascii_lines[i] = "";
        }

        // Bytes that start no valid sequence advance i by one and add nothing to the text.
        for (long i = 0;now_vals.NOW_POS + i < now_vals.FILE_SIZE && i < READ_LENGTH; ){
            int utf8 = is_utf8((int) (now_vals.NOW_POS - now_vals.NOW_POS_R + i));

            if (utf8 > 0) {
                utf8str.add(Encoding.getString(READ_BUFFER, (int) (now_vals.NOW_POS - now_vals.NOW_POS_R + i), utf8));
                strinds.add((int) i);
                i += utf8;
            } else {
                i++;
            }
        }

        int len = utf8str.size();
        for (int i=0;i<len;i++){
            int str_pos = strinds.get(i);
            // The row comes from the byte offset where the character starts; e.g. offset 35 with
            // 16 columns goes to row 2. A row's text can be shorter than its cell count.
            ascii_lines[str_pos/view_w_col] += utf8str.get(i);
        }
    }

    /**
     * Row r shows NOW_POS + r * view_w_col in lowercase hex; e.g. 0x30 with addr_len 4 gives
     * "00000030".
     */
    private void view_addrs(){
        long now_pos_addr = now_vals.NOW_POS;
        for (long i = 0;i < view_h_col;i++, now_pos_addr += view_w_col){
            addr_lines[(int)i] = align_addr(Long.toHexString(now_pos_addr));
        }
    }

    // aligns address if it still has no correct length
    private String align_addr(String addr){
        // Pads with zeros to two hex digits per address byte. Longer strings are kept as they are.
        int norm_len = addr_len * 2;
        while (addr.length() < norm_len){
            addr = "0" + addr;
        }
        return addr;
    }

    // byte to short hex string
    public static String to_hex_char(byte b){
        String st = "";
        st += table.charAt((b >> 4) & 0xF);
        st += table.charAt((b) & 0xF);
        return st;
    }

    public static String to_dec_oct_char(byte b, int base){
        // b & 0xFF reads the byte as unsigned; e.g. -1 gives "255" in decimal and "377" in octal,
        // and 5 gives "005".
        String st = Integer.toString(b & 0xFF, base);
        while (st.length() < 3){
            st = "0" + st;
        }
        return st;
    }

    /**
     * The call is skipped when no listener is set, and any exception the listener throws is
     * swallowed.
     */
    private void on_select(boolean b, long start, long stop){
        try {
            if (selectListener != null){
                selectListener.onSelect(b, start, stop);
            }
        } catch (Exception e){}
    }

    /// listeners
    private OnSelectListener selectListener;

    /**
     * Replaces any earlier listener; only one is kept.
     */
    public void setOnSelectListener(OnSelectListener onSelectListener){
        selectListener = onSelectListener;
    }

    /**
     * Receives the selection flag and its bounds.
     */
    public interface OnSelectListener{
        void onSelect(boolean b, long start, long stop);
    }
}
