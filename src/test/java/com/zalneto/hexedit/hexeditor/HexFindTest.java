package com.zalneto.hexedit.hexeditor;

import static com.zalneto.hexedit.hexeditor.HexTestSupport.alert;
import static com.zalneto.hexedit.hexeditor.HexTestSupport.button;
import static com.zalneto.hexedit.hexeditor.HexTestSupport.disk;
import static com.zalneto.hexedit.hexeditor.HexTestSupport.file;
import static com.zalneto.hexedit.hexeditor.HexTestSupport.info;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.zalneto.hexedit.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HexFindTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final HexTestSupport app = new HexTestSupport();

    private File open(String text) throws Exception {
        File f = file(tmp.getRoot(), "a.bin", text.getBytes("ISO-8859-1"));
        app.open(f);
        return f;
    }

    private void find(int type, int size, String text, boolean backward, boolean next) {
        app.find(type, size, text, false, backward, next);
        app.settle();
    }

    private void assertSelected(long start, long stop) {
        assertEquals(start, app.vals().START_CHANGE);
        assertEquals(stop, app.vals().STOP_CHANGE);
    }

    @Test
    public void findsHexFragmentsForwardAndBackwardWithFindNext() throws Exception {
        open("xxABxxABxxAB");
        find(0, 0, "4142", false, false);
        assertSelected(2, 3);
        find(0, 0, "4142", false, true);
        assertSelected(6, 7);
        find(0, 0, "4142", true, false);
        assertSelected(10, 11);
        find(0, 0, "4142", true, true);
        assertSelected(6, 7);
        find(0, 0, "4142", true, true);
        assertSelected(2, 3);
    }

    @Test
    public void findsTextInTheViewEncoding() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putString("encoding_str", "UTF-16LE").commit();
        open("Hi..H\0i\0");
        find(1, 0, "Hi", false, false);
        assertSelected(4, 7);
    }

    @Test
    public void findsNumbersAndMasks() throws Exception {
        open("\u00fe\u00ff\u00ff\u00fe.\u0000\u0000\u00c0?.AxB.B\u0013");
        find(3, 1, "-2", false, false);
        assertSelected(0, 1);
        find(5, 2, "1.5", false, false);
        assertSelected(5, 8);
        find(0, 0, "41??42", false, false);
        assertSelected(10, 12);
        find(2, 1, "1?42", false, false);
        assertSelected(14, 15);
    }

    @Test
    public void findInSelectionCoversABackwardDragUpToItsLastByte() throws Exception {
        open("AB.....AB.AB");
        app.touch(MotionEvent.ACTION_DOWN, app.cell(8));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        app.touch(MotionEvent.ACTION_MOVE, app.cell(2));
        app.touch(MotionEvent.ACTION_UP, app.cell(2));
        app.find(0, 0, "4142", true, false, false);
        app.settle();
        assertSelected(7, 8);
    }

    @Test
    public void aSearchThatFindsNothingSaysNotFound() throws Exception {
        open("xxABxx");
        find(1, 0, "BA", false, false);
        assertEquals("Not found", ShadowToast.getTextOfLatestToast());
        assertEquals(false, app.vals().CHANGE);
    }

    @Test
    public void stopEndsALongSearch() throws Exception {
        File f = new File(tmp.getRoot(), "big.bin");
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            r.setLength(1L << 32);
        }
        app.open(f);
        app.find(0, 0, "4142", false, false, false);
        HexTestSupport.waitFor("search to start", () -> app.vals().isReaderBusy());
        Thread.sleep(300);
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof ProgressDialog && d.isShowing())
                ((ProgressDialog) d).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        app.settle();
        assertEquals("Error: Interrupted system call", info());
    }

    private void replace(String what, String with, boolean all) {
        app.menu(R.id.action_search);
        AlertDialog d = alert();
        ((Spinner) d.findViewById(R.id.spinner1)).setSelection(0);
        HexTestSupport.idle();
        ((EditText) d.findViewById(R.id.textEdit1)).setText(what);
        ((CheckBox) d.findViewById(R.id.checkBox3)).performClick();
        ((EditText) d.findViewById(R.id.textEdit2)).setText(with);
        ((CheckBox) d.findViewById(R.id.checkBox4)).setChecked(all);
        button(d, AlertDialog.BUTTON_POSITIVE);
        app.settle();
    }

    @Test
    public void replacesOneOrAllAndSaves() throws Exception {
        File f = open("AB..AB..AB");
        replace("4142", "5859", false);
        assertSelected(0, 1);
        app.redraw();
        assertEquals("58", app.cells().get(0));
        assertArrayEquals("AB..AB..AB".getBytes(), disk(f));
        replace("4142", "5a", true);
        assertEquals("2 values have been replaced", info());
        app.save();
        assertArrayEquals("XY..ZB..ZB".getBytes(), disk(f));
        replace("5a", "5a5a", true);
        assertEquals("2 values have been replaced", info());
        app.save();
        assertArrayEquals("XY..ZZ..ZZ".getBytes(), disk(f));
    }

    @Test
    public void aWriteErrorInReplaceClosesTheProgress() throws Exception {
        File f = new File(tmp.getRoot(), "prog");
        Process p = HexTestSupport.running(f);
        try {
            app.open(f);
            replace("7f45", "00", false);
            assertEquals(true, info().startsWith("Write error: "));
            for (Dialog d : ShadowDialog.getShownDialogs())
                assertEquals(false, d instanceof ProgressDialog && d.isShowing());
        } finally {
            p.destroy();
        }
    }
}
