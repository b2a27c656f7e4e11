/*
 * Drives an Android hex viewer: it keeps a 32 KiB read window of the current tab's file, fills
 * parallel arrays of address, hex, text and colour cells for the visible grid, and hands them to a
 * HexDraw for painting. set_view must run before drawing; HexDraw's onConfigure callback sizes the
 * grid arrays, and viewer() does nothing until HEX.CONFIGURED is true. Every change of position or
 * selection ends in viewer(), which re-reads the window when needed, fills the three columns on
 * separate threads, joins them, then updates the slider and repaints. Touch, fling and D-pad input
 * move now_vals.NOW_POS and the selection fields shared with HexVals.
 */
package com.zalneto.hexedit.hexviewer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;
import android.widget.Toast;

import com.zalneto.hexedit.errors.Errors;
import com.zalneto.hexedit.hexeditor.HexValsEdit;
import com.zalneto.hexedit.HexDraw;
import com.zalneto.hexedit.HexStaticVals;
import com.zalneto.hexedit.InfoDialog;
import com.zalneto.hexedit.Utils;

import java.util.ArrayList;
import java.util.Arrays;

public class HexViewer {
    /**
     * Also used as an Activity for runOnUiThread and getMainLooper, so it must be an Activity.
     */
    private Context context;

    /**
     * Cell height in pixels from HexDraw; a drag must pass this distance before scrolling one row.
     */
    private int dp_y;

    private int view_w_col = 0;
    private int view_h_col = 0;

    private HexVals now_vals = null;


    private GestureDetector gestureDetector;

    /**
     * Largest slider position in pixels, taken from HexDraw on configure.
     */
    private int slider_max;

    /**
     * Result of HEX.in_slider at touch-down; -1 means the press was outside the slider, otherwise
     * it is subtracted from the finger Y to give the thumb position.
     */
    private int in_slider_y;
    /**
     * Set while a slider drag is being applied so view_slider keeps the finger's thumb position
     * instead of recomputing it from NOW_POS.
     */
    private boolean FROM_USER = false;

    /**
     * Hex digits indexed by a 4-bit nibble in to_hex_char.
     */
    private static final String table = "0123456789abcdef";


    private int hex_color;
    private int hex_pale_color;
    private int std_color;
    private int edited_color;
    private int change_color;
    private int compare_not_match_color;

    /**
     * Milliseconds the slider stays visible after the last scroll before view_slider's delayed
     * task hides it.
     */
    private final int SLIDER_TM = 1000;

    /**
     * FILE_SIZE equal to this marks a source with no fixed end; view_slider then draws no slider.
     */
    private final long UNLIMITED_SIZE = Long.MAX_VALUE;

    private HexDraw HEX;

    /**
     * Per-screen cell arrays; all are reallocated in onConfigure from the grid size, with the hex
     * arrays holding one entry per byte cell and the address and text arrays one per row.
     */
    private String[] addr_lines;
    private String[] hex_lines;
    private String[] ascii_lines;
    private int[] ascii_bkg_color;
    private int[] hex_txt_color;
    private int[] hex_bkg_color;
    private int[] hex_bkg_ch_color;

    /**
     * Minimum thumb movement in pixels (1 dp after configure) that triggers a repaint when a
     * slider drag does not change the row.
     */
    private int SLIDER_STEP = 2;

    /**
     * STOP_CHANGE from the previous drag move, so a move that stays on the same cell causes no
     * redraw or callback.
     */
    private long STOP_CHANGE_OLD = 0;
    private int dp_x;

    private Flinger flinger;

    private Handler slider_handler;

    /**
     * True from a long press on a cell until the finger lifts; while set, onTouchListener handles
     * moves itself to extend the selection.
     */
    private boolean MOTION_CHANGE = false;

    /**
     * Slider position last sent to HEX.paint, compared with SLIDER_POS to decide whether a drag is
     * worth a repaint.
     */
    private int slider_paint_pos = 0;
    // HexVals keeps no slider position, so the viewer keeps it.
    private int SLIDER_POS = 0;

    private SharedPreferences mSettings;

    private int addr_len = 4;
    private boolean display_addrs = true;
    private boolean display_text = true;
    /**
     * 0 shows bytes as hex, 1 as decimal, 2 as octal; configure replaces this initial value from
     * settings.
     */
    private int mode_dec_hex = 1;
    private boolean optimize_text = true;

    /**
     * Finger Y at which the last row scroll happened; reset on each touch-down.
     */
    private float oldY = 0;

    private OnSelectListener selectListener;

    /**
     * Receives the selection range whenever it changes; start and stop are passed as given by the
     * caller, not always ordered.
     */
    public interface OnSelectListener {
        void onSelect(boolean isSelect, long start, long stop);
    }

    /**
     * Rounds the address down to the start of its row, e.g. addr 37 with 16 columns gives 37 - 37
     * % 16 = 32, then redraws; negative input becomes 0.
     */
    public void go_to(long addr) {
        if (!HEX.CONFIGURED) return;
        now_vals.NOW_POS = Math.max(0, addr);
        now_vals.NOW_POS -= now_vals.NOW_POS % view_w_col;

        if (now_vals.NOW_POS < 0) now_vals.NOW_POS = 0;
        viewer();
    }

    /**
     * Stores the range ordered low to high, redraws, notifies the listener, and returns true only
     * when the on/off state of the selection changed.
     */
    public boolean select_set(boolean is_select, long from, long to) {
        boolean is_changed = is_select != now_vals.CHANGE;
        now_vals.CHANGE = is_select;
        now_vals.START_CHANGE = Math.min(from, to);
        now_vals.STOP_CHANGE = Math.max(from, to);
        viewer();
        selectListener.onSelect(is_select, from, to);
        return is_changed;
    }

    /**
     * Listener exceptions are swallowed so a failing listener cannot break input handling.
     */
    private void on_select(boolean is_select, long from, long to) {
        try {
            if (selectListener != null)
                selectListener.onSelect(is_select, from, to);
        }
        catch (Exception ignored) {}
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.selectListener = listener;
    }

    /**
     * Reads display options from SharedPreferences and picks the colour set for the current theme;
     * the constructor calls it once.
     */
    public void configure() {
        SLIDER_STEP = Utils.dp_to_px(context, 1);

        optimize_text = mSettings.getBoolean("text_optimize", true);
        display_addrs = mSettings.getBoolean("display_addrs", true);
        display_text = mSettings.getBoolean("display_text", true);
        mode_dec_hex = mSettings.getInt("view_dec_hex", 0);
        // Index 0 gives 4-byte addresses and 1 gives 8-byte; any other index keeps the current
        // addr_len.
        int addr_len_index = mSettings.getInt("addr_len", 0);
        if (addr_len_index == 0) addr_len = 4;
        else if (addr_len_index == 1) addr_len = 8;

        // A theme other than 0 or 1 leaves every colour unchanged.
        if (HexStaticVals.theme == 0) {
            hex_color = Color.BLACK;
            hex_pale_color = Color.rgb(129, 125, 125);
            std_color = 0xFFFFFF;

            change_color = 0xFF00FFFF;
            edited_color = 0xFFFF0000;
            compare_not_match_color = 0xFFD15FEE;
        }
        else if (HexStaticVals.theme == 1) {
            hex_color = Color.rgb(186, 186, 186);
            hex_pale_color = Color.rgb(129, 125, 125);
            std_color = 0xFFFFFF;

            change_color = 0xFF0000CD;
            edited_color = 0xFF8B0000;
            compare_not_match_color = 0xFF551A8B;
        }
    }

    /**
     * Creates a tab model and wires its callbacks back into the viewer; every callback is posted
     * to the UI thread because HexValsEdit may call it from another thread.
     */
    public HexVals new_tab(String file) {
        final HexValsEdit hexVals = new HexValsEdit(file);
        hexVals.setOnUpdateListener(new HexValsEdit.OnUpdateListener() {
            @Override
            public void onUpdate() {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // -1 forces viewer() to re-read the window, since the file content changed
                        // under it.
                        NOW_POS_OLD = -1;
                        if (HEX.CONFIGURED) viewer();
                    }
                });
            }

            @Override
            public void onOpen(Object vals, boolean success) {
                if (!success) return;
                // Only the visible tab is redrawn; an open completing for a background tab is
                // ignored.
                if (vals == now_vals)
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NOW_POS_OLD = -1;
                        if (HEX.CONFIGURED) viewer();
                    }
                });
            }

            @Override
            public void onInitFailed(final String file, final int error) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String txt = "Error: can not open "+ Utils.get_file_name(file)+"\n"+Errors.get_error_string(error);
                        new InfoDialog(context, txt,true).show();
                    }
                });
            }

            @Override
            public void onSelect(final long from, final long to) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A selection requested by the model is shown and reported just like a
                        // user selection.
                        select_set(true, from, to);
                    }
                });
            }
        });
        // init runs after the listener is attached so that open and failure callbacks are not
        // missed.
        hexVals.init();
        return hexVals;
    }

    /**
     * Binds the drawing view; the flinger and gesture detector are created here, so touch handling
     * only works after this call.
     */
    public void set_view(HexDraw HEX) {
        this.HEX = HEX;
        this.HEX.setOnConfigureListener(new HexDraw.OnConfigureListener() {
            @Override
            public void onDestroy() {
                if (flinger != null) flinger.stop();
            }

            public void onUpdate() {
                HexViewer.this.show_tab(HexViewer.this.now_vals);
            }

            @Override
            public void onConfigure() {
                optimize_text = mSettings.getBoolean("text_optimize", true);
                display_addrs = mSettings.getBoolean("display_addrs", true);
                display_text = mSettings.getBoolean("display_text", true);
                mode_dec_hex = mSettings.getInt("view_dec_hex", 0);

                // Grid width and height in cells; these drive every index and row computation in
                // the viewer.
                view_w_col = HexViewer.this.HEX.get_w_col();

                view_h_col = HexViewer.this.HEX.get_h_col();
                dp_x = HexViewer.this.HEX.get_cell_width();
                dp_y = HexViewer.this.HEX.get_cell_height();

                slider_max = HexViewer.this.HEX.get_slider_max();
                addr_len = HexViewer.this.HEX.get_addr_len();

                // Arrays are sized to the new grid before any redraw so the fill loops in view_hex
                // and view_ascii stay in bounds.
                hex_bkg_color = new int[view_w_col * view_h_col];
                hex_bkg_ch_color = new int[view_w_col * view_h_col];
                hex_txt_color = new int[view_w_col * view_h_col];
                hex_lines = new String[view_w_col * view_h_col];
                addr_lines = new String[view_h_col];
                ascii_lines = new String[view_h_col];
                // One text background per character: with 16 columns, 40 rows and 2-byte
                // characters this gives 16 * 40 / 2 = 320 entries.
                ascii_bkg_color = new int[view_w_col * view_h_col / Encoding.encoding_bytes];
            }
        });

        flinger = new Flinger(context);
        gestureDetector = new GestureDetector(context, gestureListener);

        this.HEX.setOnTouchListener(onTouchListener);
    }

    /**
     * Switches the visible tab; null shows an empty placeholder through view().
     */
    public void show_tab(HexVals hexVals) {
        // With no tab, view() substitutes an empty HexValsEdit so drawing still has a model.
        if (hexVals == null) {
            now_vals = null;
            view();
            return;
        }

        set_tab(hexVals);

        if (!HEX.CONFIGURED) return;

        // If the stored position lies past the start of the last full screen, steps back one row.
        if (now_vals.NOW_POS > now_vals.FILE_SIZE - view_w_col * (view_h_col-1)) now_vals.NOW_POS -= view_w_col;
        // Aligns the position down to a row start, e.g. 37 with 16 columns becomes 32; positions
        // up to one row wide are left as they are.
        if (now_vals.NOW_POS > view_w_col) now_vals.NOW_POS -= now_vals.NOW_POS % view_w_col;

        // A file shorter than one screen minus a row always starts at offset 0.
        if (now_vals.FILE_SIZE < view_w_col * (view_h_col-1)) now_vals.NOW_POS = 0;
        // The new tab's window was never read into READ_BUFFER, so force a re-read.
        NOW_POS_OLD = -1;
        if (HEX.CONFIGURED) viewer();
    }

    public void set_tab(HexVals hexVals) {
        now_vals = hexVals;
        on_select(now_vals.CHANGE, now_vals.START_CHANGE, now_vals.STOP_CHANGE);
    }

    /**
     * Redraws with a forced re-read, first creating an empty model when none is set.
     */
    public void view() {
        if (now_vals == null)
            now_vals = new HexValsEdit();
        NOW_POS_OLD = -1;
        if (HEX.CONFIGURED) viewer();
    }

    /**
     * False until a read into READ_BUFFER succeeds; viewer() re-reads while it is false.
     */
    private boolean READ_SUCCESS = false;

    /**
     * Read window of READ_BYTES bytes starting at file offset now_vals.NOW_POS_R; a screen byte i
     * sits at index NOW_POS - NOW_POS_R + i.
     */
    private byte[] READ_BUFFER = new byte[1024 * 32];
    private byte[] COMPARE_BUFFER = new byte[1024 * 32];
    /**
     * Number of bytes the compare partner returned for the current window; cells at or past it
     * count as mismatches.
     */
    private int COMPARE_READ = 0;
    private int READ_LENGTH;

    /**
     * Position of the last drawn screen; -1 means the window must be read again on the next
     * viewer() call.
     */
    private long NOW_POS_OLD = -1;

    /**
     * Returns the byte length of a well-formed UTF-8 sequence starting at start_pos in
     * READ_BUFFER, 1 for an ASCII byte, or 0 when the bytes do not form a sequence.
     */
    private int is_utf8(int start_pos) {
        byte ch = READ_BUFFER[start_pos];
        // A negative signed byte has its top bit set, so it is a lead or continuation byte rather
        // than ASCII.
        if (ch < 0) {
            // A 110xxxxx lead needs one 10xxxxxx continuation; when optimize_text is on, 3- and
            // 4-byte sequences are rejected and show as nothing.
            if ((ch & 0xe0) == 0xc0) {
                // A sequence that would run past the end of the buffer is treated as invalid.
                if (READ_BUFFER.length <= start_pos + 1) return 0;
                byte ch2 = READ_BUFFER[start_pos + 1];
                if ((ch2 & 0xc0) != 0x80) return 0;
                return 2;
            }
            else if (optimize_text) return 0;
            else if ((ch & 0xf0) == 0xe0) {
                if (READ_BUFFER.length <= start_pos + 2) return 0;
                byte ch2 = READ_BUFFER[start_pos + 1];
                byte ch3 = READ_BUFFER[start_pos + 2];
                if ((ch2 & 0xc0) != 0x80) return 0;
                if ((ch3 & 0xc0) != 0x80) return 0;
                return 3;
            }
            else if ((ch & 0xF8) == 0xF0) {
                // A 11110xxx lead needs three continuation bytes, each matching 10xxxxxx.
                if (READ_BUFFER.length <= start_pos + 3) return 0;
                byte ch2 = READ_BUFFER[start_pos + 1];
                byte ch3 = READ_BUFFER[start_pos + 2];
                byte ch4 = READ_BUFFER[start_pos + 3];
                if (((ch2 & 0xc0) != 0x80) || ((ch3 & 0xc0) != 0x80) || ((ch4 & 0xc0) != 0x80))
                    return 0;
                return 4;
            }
            // A lone continuation byte or an unknown lead byte yields 0, and view_utf8 then skips
            // it.
            return 0;
        }
        else return 1;
    }

    /**
     * Window size; it must stay no larger than READ_BUFFER and COMPARE_BUFFER.
     */
    private final int READ_BYTES = 1024 * 32;

    /**
     * Loads the read window around NOW_POS into READ_BUFFER and, in compare mode, the same range
     * of the partner into COMPARE_BUFFER.
     */
    private void reader() {
        READ_SUCCESS = false;
        // When the window holds at least two screens it is centred on NOW_POS, e.g. NOW_POS 100000
        // gives NOW_POS_R 100000 - 16384 = 83616, so small scrolls either way stay inside it.
        if (READ_BYTES >= (view_w_col * view_h_col * 2)) {
            now_vals.NOW_POS_R = now_vals.NOW_POS - READ_BYTES / 2;
            if (now_vals.NOW_POS_R < 0) now_vals.NOW_POS_R = 0;
        }
        else now_vals.NOW_POS_R = now_vals.NOW_POS;

        // While the model is busy nothing is read and READ_SUCCESS stays false, so the next redraw
        // tries again; a positive state also shows a toast.
        if (now_vals.STATE != HexVals.STATE_OK) {
            if (now_vals.STATE > 0)
                Toast.makeText(context, "Reader is busy", Toast.LENGTH_SHORT).show();
            return;
        }
        if (now_vals.isFileOpened())  {
            int actual_read = now_vals.read(READ_BUFFER, now_vals.NOW_POS_R, READ_BYTES);
            // A negative count is an error code; the buffer is zeroed so stale bytes are not
            // shown, and the code is turned into a message.
            if (actual_read < 0) {
                Arrays.fill(READ_BUFFER, (byte) 0);
                new InfoDialog(context, "Read failed\n"+Errors.get_error_string(actual_read),true).show();
            }
            else READ_SUCCESS = true;
        }
        // The compare partner is read over the same window, for the mismatch colours.
        if (now_vals.isCompareModeEnabled()) COMPARE_READ = now_vals.compare_vals.read(COMPARE_BUFFER, now_vals.NOW_POS_R, READ_BYTES);
    }

    /**
     * Central redraw: clamps the position, decides whether to re-read, fills the cell arrays in
     * parallel, updates the slider, paints, and records the drawn position.
     */
    private void viewer() {
        if (!HEX.CONFIGURED || now_vals == null) {
            if (flinger != null)
                flinger.stop();
            return;
        }

        // A negative position resets to the file start and forces a re-read.
        if (now_vals.NOW_POS < 0) {
            now_vals.NOW_POS = 0;
            now_vals.NOW_POS_R = 0;
            NOW_POS_OLD = -1;
        }

        // Number of real bytes on screen, e.g. FILE_SIZE 1000, NOW_POS 960 and a 640-cell screen
        // give READ_LENGTH 40; the remaining cells are drawn as placeholders.
        long remaining_bytes = now_vals.FILE_SIZE - now_vals.NOW_POS;

        if (remaining_bytes > view_h_col*view_w_col) READ_LENGTH = view_h_col*view_w_col;
        else if (remaining_bytes < 0) READ_LENGTH = 0;
        else READ_LENGTH = (int)remaining_bytes;

        // The window is re-read only when needed: on a forced refresh, after a failed read, or
        // when scrolling leaves the bytes it holds.
        if (now_vals.NOW_POS != NOW_POS_OLD) {
            if (NOW_POS_OLD == -1) reader();
            else if (!READ_SUCCESS) reader();
            else if (NOW_POS_OLD < now_vals.NOW_POS) {
                // Moving forward: re-read when the screen would end past the last byte in the
                // window.
                if (now_vals.NOW_POS_R + READ_BYTES < Math.max(now_vals.NOW_POS + view_w_col * view_h_col, now_vals.NOW_POS))
                    reader();
            }
            else if (NOW_POS_OLD > now_vals.NOW_POS) {
                // Moving back: re-read when NOW_POS falls below NOW_POS_R plus one screen, unless
                // the window already starts at offset 0.
                if (Math.max(now_vals.NOW_POS_R, now_vals.NOW_POS_R + view_w_col * view_h_col) > now_vals.NOW_POS && now_vals.NOW_POS_R != 0)
                    reader();
            }
        }

        // Keeps the compare partner's positions in step with this tab.
        if (now_vals.isCompareModeEnabled()) {
            now_vals.compare_vals.NOW_POS = now_vals.NOW_POS;
            now_vals.compare_vals.NOW_POS_R = now_vals.NOW_POS_R;
        }

        // The three workers write disjoint arrays and only read READ_BUFFER, so they can run at
        // once; each is joined before painting.
        Thread thread_addrs = new Thread(new Runnable() {
            public void run() {
                view_addrs();
            }
        });

        Thread thread_text = new Thread(new Runnable() {
            public void run() {
                    view_ascii();
            }
        });

        Thread thread_hex = new Thread(new Runnable() {
            public void run() {
                    view_hex();
            }
        });

        // Hidden columns skip their worker, so their arrays keep their previous content.
        if (display_addrs) thread_addrs.start();
        if (display_text) thread_text.start();
        thread_hex.start();

        if (display_addrs) {
            try {
                thread_addrs.join();
            } catch (InterruptedException e) {}
        }
        if (display_text) {
            try {
                thread_text.join();
            } catch (InterruptedException e) {}
        }
        try {
            thread_hex.join();
        } catch (InterruptedException e) {}

        // Slider state and painting run only after all workers have joined, so HEX.paint never
        // sees half-filled arrays.
        view_slider();
        repaint();

        // Recorded last so the next call can tell which way the view moved.
        NOW_POS_OLD = now_vals.NOW_POS;
    }

    /**
     * Passes every cell array and the slider and label state to HexDraw in one call, then records
     * the painted slider position.
     */
    private void repaint() {
        if (!HEX.CONFIGURED) return;
        HEX.paint(addr_lines, hex_lines, ascii_lines, ascii_bkg_color, hex_txt_color, hex_bkg_color, hex_bkg_ch_color, slider_show, SLIDER_POS, label_show, label_text, change_color);
        slider_paint_pos = SLIDER_POS;
    }

    private boolean slider_show = false;

    /**
     * Computes the thumb position and shows the slider for SLIDER_TM ms; files shorter than one
     * screen or without a fixed size get no slider.
     */
    private void view_slider() {
        if (now_vals.FILE_SIZE == UNLIMITED_SIZE) return;
        else if (now_vals.FILE_SIZE < view_w_col * view_h_col) return;
        else {
            // Maps positions 0..FILE_SIZE - view_w_col onto 0..slider_max; the value 1 avoids
            // division by zero.
            long max_size = now_vals.FILE_SIZE - view_w_col;
            if (max_size == 0) max_size = 1;

            // E.g. slider_max 500, FILE_SIZE 10016, 16 columns and NOW_POS 5000 give 500 * 5000 /
            // 10000 = 250.
            if (!FROM_USER) SLIDER_POS = (int)(slider_max * now_vals.NOW_POS / max_size);
            if (SLIDER_POS > slider_max) SLIDER_POS = slider_max;
            slider_paint_pos = SLIDER_POS;

            // Dropping earlier hide tasks restarts the timer, so the slider stays up while
            // scrolling continues.
            slider_handler.removeCallbacksAndMessages(null);
            Runnable show_def = new Runnable() {
                @Override
                public void run() {
                    slider_show = false;
                    HexViewer.this.repaint();
                }
            };
            slider_handler.postDelayed(show_def, SLIDER_TM);
            slider_show = true;
        }
    }

    /**
     * Fills text, text colour and both backgrounds for each cell; real bytes come first, then
     * placeholders for cells past the end of the file.
     */
    private void view_hex() {
        int i;
        for (i = 0; i < READ_LENGTH; i++) {
            hex_bkg_color[i] = std_color;
            hex_bkg_ch_color[i] = std_color;

            // Priority of backgrounds: compare mismatch, then selection, which overrides it.
            int k = (int) (now_vals.NOW_POS - now_vals.NOW_POS_R + i);
            // Bytes past what the partner returned, or bytes that differ, get the mismatch
            // background.
            if (now_vals.isCompareModeEnabled() && (k >= COMPARE_READ || READ_BUFFER[k] != COMPARE_BUFFER[k])) hex_bkg_color[i] = compare_not_match_color;

            // 0 - hex, 1 - dec, 2 - oct
            switch (mode_dec_hex){
                case 0:
                    // The window index is the same offset k computed above.
                    hex_lines[i] = to_hex_char(READ_BUFFER[(int) (now_vals.NOW_POS - now_vals.NOW_POS_R + i)]);
                    break;
                case 1:
                    hex_lines[i] = to_dec_oct_char(READ_BUFFER[(int) (now_vals.NOW_POS - now_vals.NOW_POS_R + i)], 10);
                    break;
                case 2:
                    hex_lines[i] = to_dec_oct_char(READ_BUFFER[(int) (now_vals.NOW_POS - now_vals.NOW_POS_R + i)], 8);
                    break;
            }

            hex_txt_color[i] = hex_color;

            if (now_vals.CHANGE) {
                long min_ = Math.min(now_vals.START_CHANGE, now_vals.STOP_CHANGE);
                long max_ = Math.max(now_vals.START_CHANGE, now_vals.STOP_CHANGE);

                if (now_vals.NOW_POS + i >= min_ && now_vals.NOW_POS + i <= max_) {
                    hex_bkg_color[i] = change_color;
                    // The second background is left plain on the last selected byte, so it is
                    // coloured only between selected cells.
                    if (now_vals.NOW_POS + i != max_)
                        hex_bkg_ch_color[i] = change_color;
                }
            }
        }
        // Cells past the end of the file still take the selection colour when the range covers
        // their offsets.
        for (; i < view_h_col * view_w_col; i++) {
            hex_bkg_color[i] = std_color;
            hex_bkg_ch_color[i] = std_color;

            hex_txt_color[i] = hex_pale_color;
            // Placeholder width matches the value width: two digits for hex, three for decimal and
            // octal.
            if (mode_dec_hex == 0) hex_lines[i] = "00";
            else hex_lines[i] = "000";

            if (now_vals.CHANGE) {
                long min_ = Math.min(now_vals.START_CHANGE, now_vals.STOP_CHANGE);
                long max_ = Math.max(now_vals.START_CHANGE, now_vals.STOP_CHANGE);

                if (now_vals.NOW_POS + i >= min_ && now_vals.NOW_POS + i <= max_) {
                    hex_bkg_color[i] = change_color;
                    if (now_vals.NOW_POS + i != max_)
                        hex_bkg_ch_color[i] = change_color;
                }
            }
        }
    }

    /**
     * Builds one text line per row from the visible bytes in the current Encoding; UTF-8 takes its
     * own path in view_utf8.
     */
    private void view_ascii() {
        Arrays.fill(ascii_bkg_color, std_color);

        // UTF-8 characters have varying byte lengths, so they cannot be mapped one character per
        // fixed byte count as below.
        if (Encoding.charset.equals("UTF-8")) {
            view_utf8();
            return;
        }

        // Decodes the READ_LENGTH visible bytes; the loop treats character i as starting at byte
        // NOW_POS + encoding_bytes * i.
        String text = Encoding.getString(READ_BUFFER, (int) (now_vals.NOW_POS-now_vals.NOW_POS_R), READ_LENGTH),
                temp_out = "";

        long i = 0, num_line = 0, len = text.length();

        // Stops at the end of the file or the decoded text, whichever comes first.
        for (; now_vals.NOW_POS + Encoding.encoding_bytes * i < now_vals.FILE_SIZE && i < len; i++) {
            char char_ = text.charAt((int) i);

            if (optimize_text) {
                // With optimize_text, only printable ASCII and the Cyrillic letters U+0410 to
                // U+044F are kept and everything else becomes a dot; without it, only control
                // characters become spaces.
                if (!((char_ >= 0x20 && char_ <= 0x7e) || (char_ >= 0x0430 && char_ <= 0x044f) || (char_ >= 0x0410 && char_ <= 0x042f)))
                    char_ = '.';
            } else if (char_ <= 0x1f) char_ = ' ';

            temp_out += char_;

            if (now_vals.CHANGE) {
                long min_ = Math.min(now_vals.START_CHANGE, now_vals.STOP_CHANGE);
                long max_ = Math.max(now_vals.START_CHANGE, now_vals.STOP_CHANGE);
                if (now_vals.NOW_POS + Encoding.encoding_bytes * i >= min_ && now_vals.NOW_POS + Encoding.encoding_bytes * i <= max_)
                    ascii_bkg_color[(int) i] = change_color;
                else
                    ascii_bkg_color[(int) i] = std_color;
            }

            // Ends a line every view_w_col / encoding_bytes characters, e.g. 16 columns and 2-byte
            // characters give 8, or at the file's last character; short lines are padded with
            // spaces.
            if (((i + 1) % (view_w_col / Encoding.encoding_bytes) == 0 && i != 0) ||
                    now_vals.NOW_POS + i * Encoding.encoding_bytes >= now_vals.FILE_SIZE - Encoding.encoding_bytes
            ) {
                while (temp_out.length() < view_w_col / Encoding.encoding_bytes)
                    temp_out += ' ';

                ascii_lines[(int) num_line] = temp_out;

                temp_out = "";
                num_line += 1;
            }
        }

        // Rows past the end of the data are blanked so earlier text does not remain.
        while (num_line < view_h_col) {
            ascii_lines[(int) num_line] = "";
            num_line += 1;
        }
    }

    /**
     * Splits the visible bytes into UTF-8 characters and appends each to the row holding its first
     * byte, so a character crossing a row edge appears in the row where it starts.
     */
    private void view_utf8() {
        ArrayList<String> chars = new ArrayList<>();
        ArrayList<Integer> char_poss = new ArrayList<>();

        int char_len;
        long i;

        for (int j = 0; j < view_h_col; j++) ascii_lines[j] = "";

        // char_len is set in the condition below, so each step jumps past the whole sequence just
        // decoded.
        for (i = 0; now_vals.NOW_POS + i < now_vals.FILE_SIZE && i < READ_LENGTH; i += char_len) {
            // Invalid bytes advance by one and add nothing to the text.
            if ((char_len = is_utf8((int) (now_vals.NOW_POS - now_vals.NOW_POS_R + i))) > 0) {
                chars.add(Encoding.getString(READ_BUFFER, (int) (now_vals.NOW_POS - now_vals.NOW_POS_R + i), char_len));

                char_poss.add((int) i);
            } else char_len = 1;
        }

        int len = chars.size();

        for (int j = 0; j < len; j++) {
            // Row index comes from the byte offset: with 16 columns, a character starting at
            // offset 15 goes to row 0 and one at 16 to row 1.
            ascii_lines[char_poss.get(j) / view_w_col] += chars.get(j);
        }
    }

    /**
     * Each row's address is NOW_POS plus the row times the row width, in hex.
     */
    private void view_addrs() {
        long n = now_vals.NOW_POS;
        for (long i = 0; i < view_h_col; i++) {
            addr_lines[(int) i] = align_addr(Long.toHexString(n));
            n += view_w_col;
        }
    }

    /**
     * Left-pads with zeros to two digits per address byte, e.g. "1a0" with addr_len 4 gives
     * "000001a0"; longer addresses are not cut.
     */
    private String align_addr(String addr) {
        int len = addr_len * 2;
        while (addr.length() < len)
            addr = "0" + addr;
        return addr;
    }

    /**
     * Masking each nibble with 0x0f undoes sign extension, so byte -1 gives "ff".
     */
    public static String to_hex_char(byte c) {
        String out = "";
        out += table.charAt((c >> 4) & 0x0f);
        out += table.charAt(c & 0x0f);
        return out;
    }

    /**
     * Formats the unsigned byte value zero-padded to three digits, e.g. -1 gives "255" in decimal
     * and "377" in octal, 10 gives "010".
     */
    public static String to_dec_oct_char(byte c, int radix) {
        String out = Integer.toString(c & 0xff, radix);
        while (out.length() < 3)
            out = "0" + out;
        return out;
    }

    /**
     * Handles touches while no drag-selection is active: tap selects a byte, long press starts a
     * drag selection, scroll moves the view or slider, fling starts the flinger.
     */
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

        /**
         * Notified when a tap occurs with the down {@link MotionEvent}
         * that triggered it. This will be triggered immediately for
         * every down event. All other events should be preceded by this.
         *
         * @param e The down motion event.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            flinger.stop();
            oldY = e.getY();
            // Decides once per gesture whether later scrolls drive the slider or the rows.
            in_slider_y = HEX.in_slider((int) e.getX(), (int) e.getY());
            return true;
        }

        /**
         * The user has performed a down {@link MotionEvent} and not performed
         * a move or up yet. This event is commonly used to provide visual
         * feedback to the user to let them know that their action has been
         * recognized i.e. highlight an element.
         *
         * @param e The down motion event
         */
        @Override
        public void onShowPress(MotionEvent e) {

        }

        /**
         * Notified when a tap occurs with the up {@link MotionEvent}
         * that triggered it.
         *
         * @param e The up motion event that completed the first tap
         * @return true if the event is consumed, else false
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            long cell_pos;

            // is_selected gives -1 off the grid, otherwise the cell index from the screen start.
            if ((cell_pos = HEX.is_selected((int)e.getX(), (int)e.getY())) != -1) {
                now_vals.CHANGE = true;
                now_vals.START_CHANGE = now_vals.NOW_POS + cell_pos;
                now_vals.STOP_CHANGE = now_vals.START_CHANGE;
                viewer();
                on_select(true, now_vals.START_CHANGE, now_vals.STOP_CHANGE);
            }

            return true;
        }

        /**
         * Notified of a long press event.  Note that this will occur on the UI thread.
         * Applications can set view to receive context menus instead.
         *
         * @param e The initial on down motion event.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            long cell_pos;

            if ((cell_pos = HEX.is_selected((int) e.getX(), (int) e.getY())) != -1) {
                // Hands the following moves to onTouchListener, which extends the selection until
                // the finger lifts.
                MOTION_CHANGE = true;

                now_vals.CHANGE = true;
                now_vals.START_CHANGE = now_vals.NOW_POS + cell_pos;
                now_vals.STOP_CHANGE = now_vals.START_CHANGE;

                // The label shows the selection length in bytes, which starts at one.
                label_text = "1";
                label_show = true;

                viewer();

                on_select(true, now_vals.START_CHANGE, now_vals.STOP_CHANGE);
            }
        }

        /**
         * Notified when a scroll occurs with the initial on down {@link MotionEvent} and the
         * current move {@link MotionEvent}. The distance in x and y is also supplied for
         * convenience.
         *
         * @param e1        The first down motion event that started the scrolling.
         * @param e2        The move motion event that triggered the current onScroll.
         * @param distanceX The distance along the X axis that has been scrolled since the last
         *                  call to onScroll. This is NOT the distance between {@code e1}
         *                  and {@code e2}.
         * @param distanceY The distance along the Y axis that has been scrolled since the last
         *                  call to onScroll. This is NOT the distance between {@code e1}
         *                  and {@code e2}.
         * @return true if the event is consumed, else false
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            long old_pos;
            // Slider drag: thumb position maps proportionally onto a file offset.
            if (in_slider_y != -1) {
                old_pos = now_vals.NOW_POS;

                FROM_USER = true;
                // Subtracting the touch-down offset keeps the thumb where it was grabbed.
                SLIDER_POS = (int)(e2.getY() - in_slider_y);
                if (SLIDER_POS < 0) SLIDER_POS = 0;

                // At the bottom the view snaps to the last row, e.g. FILE_SIZE 1000 with 16
                // columns gives 992 and FILE_SIZE 1024 gives 1008.
                if (SLIDER_POS >= slider_max - 1) {
                    SLIDER_POS = slider_max;
                    if (now_vals.FILE_SIZE % view_w_col != 0)
                        now_vals.NOW_POS = now_vals.FILE_SIZE;
                    else
                        now_vals.NOW_POS = now_vals.FILE_SIZE - view_w_col;
                }
                else {
                    // E.g. FILE_SIZE 10000, slider_max 500 and SLIDER_POS 250 give 5000, later
                    // aligned down to a row start.
                    now_vals.NOW_POS = now_vals.FILE_SIZE * SLIDER_POS / slider_max;
                }
                now_vals.NOW_POS -= now_vals.NOW_POS % view_w_col;

                // Without a row change only the thumb moves, and it is repainted just when it has
                // moved more than SLIDER_STEP.
                if (old_pos != now_vals.NOW_POS) viewer();
                else if (Math.abs(SLIDER_POS - slider_paint_pos) > SLIDER_STEP)
                    repaint();
                FROM_USER = false;
            }
            else if (Math.abs(oldY - e2.getY()) > dp_y) {
                // Finger moving up shows later bytes; moving down stops at offset 0.
                if (oldY > e2.getY()) now_vals.NOW_POS += view_w_col;
                else if (now_vals.NOW_POS != 0)
                    now_vals.NOW_POS -= view_w_col;
                oldY = e2.getY();
                viewer();
            }

            return true;
        }

        /**
         * Notified of a fling event when it occurs with the initial on down {@link MotionEvent}
         * and the matching up {@link MotionEvent}. The calculated velocity is supplied along
         * the x and y axis in pixels per second.
         *
         * @param e1        The first down motion event that started the fling.
         * @param e2        The move motion event that triggered the current onFling.
         * @param velocityX The velocity of this fling measured in pixels per second
         *                  along the x axis.
         * @param velocityY The velocity of this fling measured in pixels per second
         *                  along the y axis.
         * @return true if the event is consumed, else false
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Flings slower than 2000 px/s vertically are ignored.
            int fling_val = 2000;
            if (Math.abs(velocityY) > fling_val) {
                if (in_slider_y != -1)
                    flinger.flingSlider((int)Math.abs(e1.getY() - e2.getY()), velocityX, velocityY);
                else
                    flinger.fling((int) Math.abs(e1.getY() - e2.getY()), velocityX, velocityY);
            }
            return true;
        }
    };

    /**
     * Routes touches to the gesture detector, except during a long-press drag, where moves extend
     * the selection directly.
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Consumes every event during the drag so the gesture detector does not also scroll.
            if (MOTION_CHANGE) {
                switch (event.getAction()) {
                    // Lifting or cancelling ends the drag and hides the length label with a
                    // redraw.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        MOTION_CHANGE = false;

                        if (label_show) {
                            label_show = false;
                            viewer();
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        long cell_pos;
                        if ((cell_pos = HEX.is_selected((int)event.getX(), (int)event.getY())) != -1) {
                            if (now_vals.NOW_POS + cell_pos < now_vals.FILE_SIZE) {
                                // Touching the last or the first row scrolls one row, so the
                                // selection can be dragged beyond the screen.
                                if (cell_pos >= view_w_col * (view_h_col - 1))
                                    now_vals.NOW_POS += view_w_col;

                                // Auto-scroll up stops at the file start.
                                if (cell_pos < view_w_col && now_vals.NOW_POS != 0)
                                    now_vals.NOW_POS -= view_w_col;

                                now_vals.STOP_CHANGE = now_vals.NOW_POS + cell_pos;

                                // Redraws and notifies only when the end cell actually changed;
                                // the callback receives the ordered range.
                                if (STOP_CHANGE_OLD != now_vals.STOP_CHANGE) {
                                    label_show = true;
                                    // Length counts both ends, e.g. start 10 and stop 13 give 4.
                                    label_text = Long.toString(Math.abs(now_vals.STOP_CHANGE - now_vals.START_CHANGE) + 1);

                                    viewer();
                                    on_select(true, Math.min(now_vals.START_CHANGE, now_vals.STOP_CHANGE), Math.max(now_vals.START_CHANGE, now_vals.STOP_CHANGE));
                                }
                                STOP_CHANGE_OLD = now_vals.STOP_CHANGE;
                            }
                        }
                        break;
                }
                return true;

            } else return gestureDetector.onTouchEvent(event);
        }
    };

    /**
     * D-pad navigation: without Shift the arrows move a one-byte caret; with Shift, up and left
     * move the start and down and right move the end; the view then scrolls a row if the tracked
     * end leaves the screen.
     */
    public void keyboardEnter(int keyCode, KeyEvent event) {
        boolean up_down = false;
        boolean to_bottom = false;
        boolean shift_selection = false;
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // With no selection the caret starts mid-screen, e.g. 16 columns and 40 rows give
            // NOW_POS + 320 - 8 - 1 = NOW_POS + 311.
            if (!now_vals.CHANGE) now_vals.START_CHANGE = now_vals.NOW_POS + view_h_col * view_w_col / 2 - view_w_col / 2 - 1;

            // Up and left only move START_CHANGE, and only if it stays at or above 0.
            if (event.isShiftPressed()) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        now_vals.CHANGE = true;
                        if (now_vals.START_CHANGE >= view_w_col)
                            now_vals.START_CHANGE -= view_w_col;
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        now_vals.CHANGE = true;
                        to_bottom = true;
                        now_vals.STOP_CHANGE += view_w_col;
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        now_vals.CHANGE = true;
                        if (now_vals.START_CHANGE >= 1)
                            now_vals.START_CHANGE -= 1;
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        now_vals.CHANGE = true;
                        to_bottom = true;
                        now_vals.STOP_CHANGE += 1;
                        break;
                }

                // Swapping keeps START_CHANGE no greater than STOP_CHANGE.
                if (now_vals.STOP_CHANGE < now_vals.START_CHANGE) {
                    long temp = now_vals.START_CHANGE;
                    now_vals.START_CHANGE = now_vals.STOP_CHANGE;
                    now_vals.STOP_CHANGE = temp;
                }
                // follow the start of the selection unless it was extended downwards
                up_down = !to_bottom;
                shift_selection = true;
            } else {
                // Same moves as above, but the selection then collapses to a single byte.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        now_vals.CHANGE = true;
                        if (now_vals.START_CHANGE >= view_w_col)
                            now_vals.START_CHANGE -= view_w_col;
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        now_vals.CHANGE = true;
                        now_vals.START_CHANGE += view_w_col;
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        now_vals.CHANGE = true;
                        if (now_vals.START_CHANGE >= 1)
                            now_vals.START_CHANGE -= 1;
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        now_vals.CHANGE = true;
                        now_vals.START_CHANGE += 1;
                        break;
                }
                // Start and stop equal mean a single-byte caret.
                now_vals.STOP_CHANGE = now_vals.START_CHANGE;
            }
            // Scrolls by at most one row per key press, in the direction of the tracked selection
            // end.
            if (shift_selection) {
                if (up_down) {
                    if (now_vals.START_CHANGE - now_vals.NOW_POS >= view_w_col * view_h_col)
                        now_vals.NOW_POS += view_w_col;
                    else if (now_vals.START_CHANGE < now_vals.NOW_POS)
                        now_vals.NOW_POS -= view_w_col;
                } else {
                    if (now_vals.STOP_CHANGE - now_vals.NOW_POS >= view_w_col * view_h_col)
                        now_vals.NOW_POS += view_w_col;
                    else if (now_vals.STOP_CHANGE < now_vals.NOW_POS)
                        now_vals.NOW_POS -= view_w_col;
                }
            } else if (now_vals.START_CHANGE - now_vals.NOW_POS >= view_w_col * view_h_col)
                    now_vals.NOW_POS += view_w_col;
            else if (now_vals.START_CHANGE < now_vals.NOW_POS)
                now_vals.NOW_POS -= view_w_col;

            viewer();
            on_select(true, now_vals.START_CHANGE, now_vals.STOP_CHANGE);
        }
    }

    private boolean label_show = false;
    private String label_text = "";

    /**
     * Animates flings with a Scroller on the main thread: each run step converts the scroller's Y
     * change into rows, scaled by coof, until the scroller ends or the tab changes.
     */
    private class Flinger implements Runnable {
        private Scroller scroller;
        private HexVals valsAtStart = null;
        private Handler handler;

        /**
         * Rows per scroller unit; always at least 1, so a short scroller range still covers the
         * allowed distance.
         */
        private long coof = 0;
        private int lastY;

        public Flinger(Context context)
        {
            handler = new Handler(context.getMainLooper());
            scroller = new Scroller(context);
        }

        public void flingSlider(int fingerUpDownDistance, float velocityX, float velocityY) {

            // Roughly the number of rows in the file, used as the slider fling range.
            int now_pos = (int)((now_vals.FILE_SIZE + now_vals.FILE_SIZE % view_w_col) / view_w_col);

            int in_height = HEX.get_height();

            int total_height = Math.max(1, (int)now_pos);
            // Screen height divided by the finger travel, e.g. height 2000 and travel 500 give 4,
            // so longer swipes yield a larger range.
            int visible_height = Math.max(1, in_height / Math.max(1, Math.min(fingerUpDownDistance, HexViewer.this.HEX.get_height())));
            // E.g. 1000 rows with visible_height 4 allow a fling of up to 250 rows each way.
            int multi = total_height / visible_height;

            // Slider flings follow the finger direction and are three times faster, since the
            // thumb stands for the whole file.
            scroller.fling(0, 0, (int)(velocityX*3), (int)(velocityY*3),
                    0, 0, -multi, multi);

            // Scales the scroller's final distance up to the allowed range, e.g. multi 250 and
            // final Y 50 give 5 rows per unit.
            coof = Math.max(1, Math.abs(multi / Math.max(1, Math.abs(scroller.getFinalY()))));
            lastY = 0;
            valsAtStart = now_vals;
            handler.post(this);
        }

        public void fling(int fingerUpDownDistance, float velocityX, float velocityY) {
            // E.g. 40 rows, height 2000 and travel 500 give 40 * 3 / 4 = 30 rows at most.
            int multi = view_h_col * 3 / Math.max(1, (HEX.get_height() / Math.max(1, Math.min(fingerUpDownDistance, HexViewer.this.HEX.get_height()))));
            // Negated so the content moves opposite to the finger, like a normal content drag.
            scroller.fling(0, 0, -(int)(velocityX*0.75F), -(int)(velocityY*0.75F),
                    0, 0, -multi, multi);

            coof = Math.max(1, Math.abs(multi / Math.max(1, Math.abs(scroller.getFinalY()))));
            lastY = 0;
            valsAtStart = now_vals;
            handler.post(this);
        }

        public void stop()
        {
            scroller.forceFinished(true);
        }

        @Override
        public void run()
        {
            // stop() finishes the scroller, which ends the chain of posted steps here.
            if (scroller.isFinished())
                return;
            // Switching tabs ends the fling so another file's position is not moved.
            if (HexViewer.this.now_vals != valsAtStart) return;
            boolean more = scroller.computeScrollOffset();
            int y = scroller.getCurrY();

            // Start of the last row; max(0) covers an empty file.
            long last = Math.max(0, now_vals.FILE_SIZE - 1 - (now_vals.FILE_SIZE - 1) % view_w_col);
            // Stops moving at either end of the file; e.g. FILE_SIZE 1000 with 16 columns gives
            // last = 992.
            if (lastY < y && now_vals.NOW_POS >= last) return;
            else if (lastY > y && now_vals.NOW_POS == 0) return;

            if (lastY < y) {
                // The Y change since the last step, times coof, gives the number of rows to move.
                now_vals.NOW_POS += view_w_col * (y - lastY) * coof;
                // Clamped to the start of the last row.
                if (now_vals.NOW_POS > last)
                    now_vals.NOW_POS = last;
            }
            else if (lastY > y) {
                now_vals.NOW_POS -= view_w_col * (lastY - y) * coof;
                if (now_vals.NOW_POS < 0)
                    now_vals.NOW_POS = 0;
            }

            lastY = y;

            // Redraws on every step, so each frame re-reads the window only when the position
            // leaves it.
            viewer();

            if (more)
                // This delay determines the speed of the fling
                handler.postDelayed(this, 10);
        }
    }

    /**
     * The context must be an Activity: it supplies the main looper for the slider timer and
     * runOnUiThread for model callbacks.
     */
    public HexViewer(Context context) {
        this.context = context;

        // The hide-slider timer runs on the main looper because its task repaints the view.
        slider_handler = new Handler(((Activity)context).getMainLooper());

        mSettings = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);

        // Loads settings and theme colours at once, before any tab is shown.
        configure();
    }
}
