/*
 * Robolectric tests that drive the hex editor screen through a HexTestSupport helper over files
 * made in a temporary folder. The first test opens a 1536-byte file and goes through the tool
 * panel to the file info dialog. It checks the dialog's name, folder and size labels, then closes
 * it. The second test edits byte 0 and picks the close menu item. It then answers the
 * unsaved-changes question and checks that the edit reached disk, that no tabs remain and that a
 * kill of this process was recorded.
 */
package com.zalneto.hexedit.hexeditor;

import static com.zalneto.hexedit.hexeditor.HexTestSupport.alert;
import static com.zalneto.hexedit.hexeditor.HexTestSupport.button;
import static com.zalneto.hexedit.hexeditor.HexTestSupport.disk;
import static com.zalneto.hexedit.hexeditor.HexTestSupport.file;
import static com.zalneto.hexedit.hexeditor.HexTestSupport.item;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Process;
import android.widget.TextView;

import com.zalneto.hexedit.FileInfoDialog;
import com.zalneto.hexedit.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HexToolsTest {
    /**
     * Each test gets a fresh folder, so files from one test never show up in another.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * JUnit builds a new instance per test, so each test drives its own helper and activity.
     */
    private final HexTestSupport app = new HexTestSupport();

    @Test
    public void fileInfoShowsNameFolderAndSize() throws Exception {
        // The size 1536 gives a fractional size text: 1536 / 1024 = 1.5 Kb, with the exact byte
        // count shown after it using a space as thousands separator.
        File f = file(tmp.getRoot(), "info.bin", new byte[1536]);
        app.open(f);
        app.menu(R.id.action_tool_panel);
        // Entry 1 of the tool panel list is the file info tool.
        item(alert(), 1);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof FileInfoDialog);
        assertEquals("info.bin", ((TextView) d.findViewById(R.id.header)).getText().toString());
        // Only the start of the folder text is checked, so anything the dialog shows after the
        // temp root path is left open.
        assertTrue(((TextView) d.findViewById(R.id.label1)).getText().toString().startsWith(tmp.getRoot().getAbsolutePath()));
        assertEquals("1.5 Kb (1 536 B)", ((TextView) d.findViewById(R.id.label2)).getText().toString());
        d.findViewById(R.id.button3).performClick();
        assertFalse(d.isShowing());
    }

    @Test
    public void exitAsksAboutChangesClosesFilesAndEndsTheProcess() throws Exception {
        File f = file(tmp.getRoot(), "a.bin", new byte[]{1, 2});
        app.open(f);
        // Selects byte 0 and types "ee", turning the file's first byte from 0x01 into 0xee, so
        // closing has an unsaved change to ask about.
        app.tap(0);
        app.edit(0, "ee", false);
        app.settle();
        // Kills recorded by earlier code are cleared, so the check at the end only sees the kill
        // caused by this close.
        ShadowProcess.clearKilledProcesses();

        app.menu(R.id.action_close);
        // A progress dialog may be the latest alert at first; the question is taken as shown once
        // the latest alert is any other kind.
        HexTestSupport.waitFor("question", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        button(alert(), AlertDialog.BUTTON_POSITIVE);
        HexTestSupport.waitFor("process end", () -> ShadowProcess.wasKilled(Process.myPid()));
        assertArrayEquals(new byte[]{(byte) 0xee, 2}, disk(f));
        assertEquals(0, app.tabs().getCount());
    }
}
