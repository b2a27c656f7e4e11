/*
 * Robolectric tests of the hex view's drawn addresses, byte cells and text rows, finger scrolling,
 * and the right-edge slider. They also cover the view-mode dialog, whose notation, grouping and
 * encoding choices land in the "settings" preferences, and table-file encodings. One test makes
 * repeated reads through the values object. Touch input goes through drag, which sends one down
 * event, a move for each target y and an up event at the last y. Scroll positions are read from
 * the values object's NOW_POS, the offset of the first shown byte.
 */
package com.zalneto.hexedit.hexeditor;

import static com.zalneto.hexedit.hexeditor.HexTestSupport.alert;
import static com.zalneto.hexedit.hexeditor.HexTestSupport.button;
import static com.zalneto.hexedit.hexeditor.HexTestSupport.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalneto.hexedit.R;
import com.zalneto.hexedit.hexviewer.Encoding;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HexViewTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final HexTestSupport app = new HexTestSupport();

    /**
     * toY needs at least one value, since the up event is sent at its last entry.
     */
    private void drag(float x, float fromY, float... toY) {
        app.touch(MotionEvent.ACTION_DOWN, new float[]{x, fromY});
        for (float y : toY) app.touch(MotionEvent.ACTION_MOVE, new float[]{x, y});
        app.touch(MotionEvent.ACTION_UP, new float[]{x, toY[toY.length - 1]});
    }

    @Test
    public void showsAddressesBytesAndTextAndScrollsWithTheFinger() throws Exception {
        byte[] b = new byte[4000];
        // Every byte holds the low 8 bits of its own offset, so the first cells read 00, 01, 02;
        // "Hex!" is then written at 0x40 to give one row readable text.
        for (int i = 0; i < b.length; i++) b[i] = (byte) i;
        System.arraycopy("Hex!".getBytes(), 0, b, 0x40, 4);
        app.open(file(tmp.getRoot(), "a.bin", b));
        // w is the number of bytes per row, so row 1 starts at address w.
        int w = app.hex().hexView.get_w_col();
        assertEquals("00000000", app.addresses().get(0));
        assertEquals(String.format("%08x", w), app.addresses().get(1));
        assertEquals(Arrays.asList("00", "01", "02"), app.cells().subList(0, 3));
        assertTrue(app.textRows().get(0x40 / w).startsWith("Hex!"));
        // Bytes 0 to 3 are not printable and show as dots.
        assertEquals("....", app.textRows().get(0).substring(0, 4));

        // The drag starts on the cell of row 8 and moves the finger 300 px up in three 100 px
        // steps. The test expects that to scroll three whole rows, leaving byte 3 * w at the top.
        float[] p = app.cell(w * 8);
        drag(p[0], p[1], p[1] - 100, p[1] - 200, p[1] - 300);
        app.redraw();
        assertEquals(3 * w, app.vals().NOW_POS);
        assertEquals(String.format("%08x", 3 * w), app.addresses().get(0));
        assertEquals(String.format("%02x", 3 * w), app.cells().get(0));
    }

    /** The spinner that follows the label text in the view-mode form. */
    private static Spinner spinner(View v, String label) {
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                if (c.getClass() == TextView.class && label.equals(((TextView) c).getText().toString()))
                    return (Spinner) g.getChildAt(i + 1);
                Spinner s = spinner(c, label);
                if (s != null) return s;
            }
        }
        return null;
    }

    @Test
    public void viewModeSetsNotationGroupingAndEncoding() throws Exception {
        // In ISO-8859-1 these six bytes come out unchanged, and read as UTF-16LE they spell "Hi!".
        app.open(file(tmp.getRoot(), "a.bin", "H\0i\0!\0".getBytes("ISO-8859-1")));
        app.menu(R.id.action_view_mode);
        AlertDialog d = alert();
        View form = d.getWindow().getDecorView();
        // With decimal notation, picked as entry 1, 'H' (0x48) shows as "072". Grouping entry 1 is
        // stored as 2 and encoding entry 6 as "UTF-16LE", as the last two asserts show.
        spinner(form, "Byte notation").setSelection(1);
        spinner(form, "Grouping (draw vertical separator)").setSelection(1);
        spinner(form, "Encoding").setSelection(6);
        button(d, AlertDialog.BUTTON_POSITIVE);

        app.activity = app.controller.get();
        // Cells are read only once the helper again sees one open file, after taking the activity
        // back from the controller.
        app.waitOpened(1);
        assertEquals(Arrays.asList("072", "000", "105", "000", "033"), app.cells().subList(0, 5));
        assertTrue(app.textRows().get(0).startsWith("Hi!"));
        assertEquals(2, app.activity.getSharedPreferences("settings", 0).getInt("group", 0));
        assertEquals("UTF-16LE", app.activity.getSharedPreferences("settings", 0).getString("encoding_str", ""));
    }

    @Test
    public void viewModeStartsOnTheLoadedTableAfterTableFilesChange() throws Exception {
        File tables = tmp.newFolder("charsets");
        Encoding.setTempPath(tables.getPath());
        file(tables, "b.tbl", "41=A\n".getBytes());
        app.open(file(tmp.getRoot(), "a.bin", new byte[]{0x41}));
        file(tables, "a.tbl", "41=B\n".getBytes());
        // b.tbl was chosen when it was the only table; its index now names a.tbl
        int shifted = Arrays.asList(Encoding.getCharsetList()).indexOf("a.tbl");
        // The stored index and the stored name now disagree; the dialog is expected to go by the
        // name and preselect b.tbl.
        app.activity.getSharedPreferences("settings", 0).edit().putInt("encoding", shifted).putString("encoding_str", "b.tbl").apply();
        app.menu(R.id.action_view_mode);
        assertEquals("b.tbl", spinner(alert().getWindow().getDecorView(), "Encoding").getSelectedItem());
    }

    @Test
    public void aReadRightAfterAnotherIsNotRefusedAsBusy() throws Exception {
        app.open(file(tmp.getRoot(), "a.bin", new byte[64]));
        byte[] b = new byte[16];
        // Two thousand back-to-back 16-byte reads from a 64-byte file must each return all 16
        // bytes; a read refused as busy would return a different count.
        for (int i = 0; i < 2000; i++) assertEquals(16, app.vals().read(b, 0, 16));
    }

    @Test
    public void sliderMovesAsManyLinesAsTheFileHas() throws Exception {
        app.open(file(tmp.getRoot(), "small.bin", new byte[1]));
        int w = app.hex().hexView.get_w_col();
        // step is the density in whole pixels, used as the height of one slider step; rows is how
        // many such steps fit in the view's height.
        int step = Math.round(app.activity.getResources().getDisplayMetrics().density);
        int rows = app.hex().hexView.getHeight() / step;
        // The slider shows when the file has more lines than slider steps in the view: here only
        // because the last, partly filled line is counted.
        app.openMore(file(tmp.getRoot(), "big.bin", new byte[w * rows + 1]));
        float[] p = app.cell(w * 8);
        // A 100 px finger drag on the cells moves one row only, leaving NOW_POS at w.
        drag(p[0], p[1], p[1] - 100);
        assertEquals(w, app.vals().NOW_POS);

        // Touches 5 px from the right edge reach the slider. Dragging it from step 20 to step 120
        // moves 100 lines on top of the one already scrolled: 1 + 100 = 101 rows.
        float x = app.hex().hexView.getWidth() - 5;
        drag(x, 20 * step, 120 * step);
        assertEquals(101L * w, app.vals().NOW_POS);
    }

    @Test
    public void sliderAtTheEndShowsTheLastRowOfAFileOfWholeRows() throws Exception {
        app.open(file(tmp.getRoot(), "small.bin", new byte[1]));
        int w = app.hex().hexView.get_w_col();
        int h = app.hex().hexView.getHeight();
        // The file holds exactly 2 * h whole rows of w bytes, with no partly filled row at the
        // end.
        app.openMore(file(tmp.getRoot(), "rows.bin", new byte[w * h * 2]));
        float x = app.hex().hexView.getWidth() - 5;
        // Three full-height drags push the slider to its end. The top row should then be the
        // file's last row, starting at w * h * 2 - w; with w = 16 that is 16 bytes before the end.
        for (int i = 0; i < 3; i++) drag(x, 1, h - 1);
        app.redraw();
        assertEquals(w * h * 2 - w, app.vals().NOW_POS);
        assertEquals(String.format("%08x", w * h * 2 - w), app.addresses().get(0));
    }
}
