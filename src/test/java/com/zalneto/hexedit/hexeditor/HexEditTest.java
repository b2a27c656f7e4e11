/*
 * Checks byte editing against the file on disk. The tests cover selection by touch, by drag and by
 * address, and copy, cut and paste in their several modes. They also cover typed edits in hex,
 * decimal, octal and text, and insert, truncate and undo. Overwrites stay pending until save,
 * while inserts, deletes and truncation reach the disk at once. Errors are also tested: blocks
 * over the copy limit, bad numbers, and a file that cannot be opened for writing.
 */
package com.zalneto.hexedit.hexeditor;

import static com.zalneto.hexedit.hexeditor.HexTestSupport.alert;
import static com.zalneto.hexedit.hexeditor.HexTestSupport.button;
import static com.zalneto.hexedit.hexeditor.HexTestSupport.disk;
import static com.zalneto.hexedit.hexeditor.HexTestSupport.file;
import static com.zalneto.hexedit.hexeditor.HexTestSupport.info;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.PopupMenu;

import com.zalneto.hexedit.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HexEditTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final HexTestSupport app = new HexTestSupport();

    /**
     * Writes text as bytes to a.bin in the temporary folder, opens it in the editor, and returns
     * the file so tests can read it back from disk.
     */
    private File open(String text) throws Exception {
        File f = file(tmp.getRoot(), "a.bin", bytes(text));
        app.open(f);
        return f;
    }

    /** Latin-1 bytes, '_' for a zero byte. */
    private static byte[] bytes(String text) throws Exception {
        return text.replace('_', '\0').getBytes("ISO-8859-1");
    }

    private String clipboard() {
        return ((ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
    }

    /**
     * Draws the drawable into a fresh 36 by 36 bitmap, so that two icons can be compared pixel by
     * pixel with sameAs.
     */
    private static Bitmap look(Drawable d) {
        Bitmap b = Bitmap.createBitmap(36, 36, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, 36, 36);
        d.draw(new Canvas(b));
        return b;
    }

    /**
     * Idling the main looper for one second of clock time between down and move lets the long
     * press fire. The move and up events then stretch the selection from one cell to the other.
     */
    private void longPressDrag(int from, int to) {
        app.touch(MotionEvent.ACTION_DOWN, app.cell(from));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        app.touch(MotionEvent.ACTION_MOVE, app.cell(to));
        app.touch(MotionEvent.ACTION_UP, app.cell(to));
    }

    @Test
    public void touchSelectsBytesAndShowsTheEditMenu() throws Exception {
        open("0123456789abcdef");
        app.tap(3);
        assertTrue(app.vals().CHANGE);
        assertEquals(3, app.vals().START_CHANGE);
        assertEquals(3, app.vals().STOP_CHANGE);
        // The PopupMenu only supplies an empty Menu, which the activity's onCreateOptionsMenu then
        // fills.
        Menu menu = new PopupMenu(app.activity, app.hex().hexView).getMenu();
        app.activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_edit));
        assertNotNull(menu.findItem(R.id.action_search));
        // The four action icons are told apart by their shapes, whatever the theme's tint
        for (int i = 0; i < 4; i++)
            for (int j = i + 1; j < 4; j++)
                assertFalse(look(menu.getItem(i).getIcon()).sameAs(look(menu.getItem(j).getIcon())));

        longPressDrag(2, 10);
        assertEquals(2, app.vals().START_CHANGE);
        assertEquals(10, app.vals().STOP_CHANGE);
    }

    @Test
    public void setSelectionTakesHexAddressesInAnyOrder() throws Exception {
        open("0123456789abcdef0123");
        // The addresses are given high first. The selection still starts at 4 and ends at 0x11,
        // which is 17.
        app.select("11", "4");
        assertEquals(4, app.vals().START_CHANGE);
        assertEquals(0x11, app.vals().STOP_CHANGE);
        assertTrue(app.vals().CHANGE);
    }

    @Test
    public void copyAndPasteOverwriteUntilSavedAndInsertAtOnce() throws Exception {
        File f = open("0123456789abcdef");
        app.select("0", "3");
        app.menu(R.id.action_copy);
        // Bytes 0 to 3 are '0' to '3', 0x30 to 0x33. Each byte is copied as two hex digits and a
        // space.
        assertEquals("30 31 32 33 ", clipboard());

        app.tap(8);
        // Paste option 0 overwrites bytes 8 to 11 with "0123". The file stays unchanged until
        // save, and then reads "01234567" + "0123" + "cdef".
        app.choose(R.id.action_paste, 0);
        app.settle();
        assertArrayEquals(bytes("0123456789abcdef"), disk(f));
        app.save();
        assertEquals("Successful", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(bytes("012345670123cdef"), disk(f));

        app.tap(1);
        // Paste option 1 asks for confirmation and then inserts "0123" at byte 1 on disk at once.
        // This gives "0" + "0123" + "12345670123cdef", 20 bytes.
        app.choose(R.id.action_paste, 1);
        button(alert(), AlertDialog.BUTTON_POSITIVE);
        app.settle();
        assertArrayEquals(bytes("0012312345670123cdef"), disk(f));
    }

    @Test
    public void cutDeletesAtOnceFillsZeroUntilSavedAndUndoTakesBack() throws Exception {
        File f = open("0123456789");
        app.select("2", "5");
        // Cut option 0 copies bytes 2 to 5, "2345", and removes them from the file at once,
        // leaving "016789".
        app.choose(R.id.action_cut, 0);
        app.settle();
        assertEquals("32 33 34 35 ", clipboard());
        assertArrayEquals(bytes("016789"), disk(f));

        app.menu(R.id.action_roll_back);
        app.settle();
        assertArrayEquals(bytes("0123456789"), disk(f));

        app.select("1", "2");
        // Cut option 3 leaves the file as it is until save, and then writes zeros over bytes 1 and
        // 2.
        app.choose(R.id.action_cut, 3);
        app.settle();
        assertArrayEquals(bytes("0123456789"), disk(f));
        app.save();
        assertArrayEquals(bytes("0__3456789"), disk(f));
    }

    @Test
    public void editWritesHexDecOctAndText() throws Exception {
        File f = open("................");
        app.tap(0);
        // A hex edit of "abcd" writes the two bytes 0xab and 0xcd and widens the selection to
        // bytes 0 and 1.
        app.edit(0, "abcd", false);
        app.settle();
        assertEquals(0, app.vals().START_CHANGE);
        assertEquals(1, app.vals().STOP_CHANGE);
        app.tap(2);
        // With these spinner positions, -2 is written as fe ff at bytes 2 and 3, low byte first.
        // That is why byte 4 is the next free byte.
        app.edit(3, 1, "-2", false);
        app.settle();
        app.tap(4);
        // Octal 101 is 65, the letter 'A'.
        app.edit(4, 0, "101", false);
        app.settle();
        app.tap(5);
        app.edit(1, "Hi", false);
        app.settle();
        app.save();
        // All four edits reach the disk together at save, and the last nine bytes keep their dots.
        assertArrayEquals(bytes("\u00ab\u00cd\u00fe\u00ffAHi........."), disk(f));
    }

    @Test
    public void insertAndTruncateChangeTheFileAtOnceAndUndoRestoresIt() throws Exception {
        File f = open("0123456789");
        app.tap(2);
        // Inserting "xy" before byte 2 writes to disk at once and grows the file from 10 to 12
        // bytes.
        app.edit(1, "xy", true);
        button(alert(), AlertDialog.BUTTON_POSITIVE);
        app.settle();
        assertArrayEquals(bytes("01xy23456789"), disk(f));
        assertEquals(12, app.vals().FILE_SIZE);

        app.tap(5);
        // Truncation keeps only the bytes before the selected one, 0 to 4.
        app.menu(R.id.action_cut_file);
        app.settle();
        assertArrayEquals(bytes("01xy2"), disk(f));

        // It takes two undo steps, roll back and then back, to undo the truncation and the insert
        // and restore the original 10 bytes.
        app.menu(R.id.action_roll_back);
        app.settle();
        app.menu(R.id.action_back);
        app.settle();
        assertArrayEquals(bytes("0123456789"), disk(f));
        assertEquals(10, app.vals().FILE_SIZE);
    }

    @Test
    public void copyAsTextWithATwoByteEncodingDropsAnOddByte() throws Exception {
        // With copy mode 2 and UTF-16LE, the 5 bytes decode in pairs: "H\0" gives H and "i\0"
        // gives i. The single 0xe4 left over is dropped.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putInt("when_copy", 2).putString("encoding_str", "UTF-16LE").commit();
        open("H_i_\u00e4");
        app.select("0", "4");
        app.menu(R.id.action_copy);
        assertEquals("Hi", clipboard());
        // Copy mode 3 turns each byte into one char, so the zero bytes and 0xe4 appear as they
        // are.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putInt("when_copy", 3).commit();
        app.menu(R.id.action_copy);
        assertEquals("H\0i\0\u00e4", clipboard());
    }

    @Test
    public void copyAndDeleteAboveTheCopyLimitDeletesNothing() throws Exception {
        // The 0x11000 bytes are all selected, which is more than the 0x10000 copy limit. The cut
        // is refused before anything is deleted.
        File f = file(tmp.getRoot(), "big.bin", new byte[0x11000]);
        app.open(f);
        app.select("0", "10fff");
        app.choose(R.id.action_cut, 0);
        app.settle();
        assertEquals(0x11000, disk(f).length);
        assertEquals(0x11000, app.vals().FILE_SIZE);
        assertEquals("Block larger than 0x10000 cannot be copied", info());
    }

    @Test
    public void aBadNumberInEditIsRefused() throws Exception {
        File f = open("0123");
        app.tap(0);
        // "12x" is not a number. "256", with these spinner positions, does not fit in one byte.
        // Each is refused with a toast and no write.
        app.edit(3, 0, "12x", false);
        assertEquals("Wrong value", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        app.edit(3, 0, "256", false);
        assertEquals("Wrong value", ShadowToast.getTextOfLatestToast());
        app.save();
        assertArrayEquals(bytes("0123"), disk(f));
    }

    @Test
    public void aReadOnlyFileRefusesEdits() throws Exception {
        File f = new File(tmp.getRoot(), "prog");
        // A running program cannot be opened for writing, so the editor holds this file read only.
        // Both an overwrite and a cut must then report the read-only error.
        Process p = HexTestSupport.running(f);
        try {
            byte[] before = disk(f);
            app.open(f);
            app.tap(0);
            app.edit(0, "00", false);
            app.settle();
            assertEquals("Error: read only mode is active", info());
            app.choose(R.id.action_cut, 1);
            app.settle();
            assertEquals("Error: read only mode is active", info());
            assertTrue(Arrays.equals(before, disk(f)));
        } finally {
            // Ends the sleep process, which would otherwise keep running for 30 seconds after the
            // test.
            p.destroy();
        }
    }
}
