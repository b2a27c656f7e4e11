/*
 * Walks the tool panel's "Macro actions" list, entry 5, in one test using the MacroTestScreens
 * helpers on a 16-byte file. It runs select_all and checks the selection spans bytes 0 to 15. Next
 * it opens select_all with Edit in MacroActivity and checks that an unsaved edit outlives a pause,
 * stop, restart and resume of that activity. Last it deletes file_info and checks that its file is
 * gone and that the list stays without it when reopened.
 */
package com.zalneto.hexedit.macro;

import static com.zalneto.hexedit.macro.MacroTestScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.zalneto.hexedit.HexActivity;
import com.zalneto.hexedit.MacroActivity;
import com.zalneto.hexedit.hexeditor.HexValsEdit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** Tool panel "Macro actions": the list, Run, Edit and Delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MacroActionsTest {
    /**
     * Holds the hex file the test opens.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listRunEditDelete() throws Exception {
        // Sixteen characters give a 16-byte file, so select_all should end at offset 15.
        HexActivity a = openHex(tmp.getRoot(), "0123456789abcdef");
        HexValsEdit v = vals(a);

        tool(a, 5);
        assertEquals("file_info select_all", rows(menu()));
        pick(menu(), "select_all");
        pick(menu(), "Run");
        // The run is over once no progress dialog is up.
        waitFor("run end", () -> !progressUp());
        assertTrue(v.CHANGE);
        assertEquals(0, v.START_CHANGE);
        // STOP_CHANGE is inclusive: the script selects up to __editorFileSize() - 1, which here is
        // 15.
        assertEquals(15, v.STOP_CHANGE);

        tool(a, 5);
        pick(menu(), "select_all");
        pick(menu(), "Edit");
        ActivityController<MacroActivity> c = started(a);
        MacroActivity m = c.get();
        // The fragment tagged "2" holds the editor, and its view is the MacroEditText itself.
        MacroEditText text = (MacroEditText) m.getSupportFragmentManager().findFragmentByTag("2").getView();
        waitFor("action text", () -> text.getText().toString().contains("select(0, __editorFileSize() - 1)"));
        assertEquals("Macro [select_all]", m.getActionBar().getTitle().toString());
        // An unsaved edit survives leaving and coming back to the screen
        text.getText().append("print('x')\n");
        // The sleep gives work running off the main thread time to post back, and the second idle
        // runs what it posted before the text is checked.
        c.pause().stop().restart().start().resume().postResume();
        ShadowLooper.idleMainLooper();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertTrue(text.getText().toString().endsWith("print('x')\n"));

        tool(a, 5);
        // The list view is kept so the check after Delete shows that this same list drops the row.
        ListView actions = menu();
        pick(actions, "file_info");
        pick(menu(), "Delete");
        assertEquals("select_all", rows(actions));
        // A deleted action's file is removed from scr/actions under the app's external files
        // folder.
        assertFalse(new File(a.getExternalFilesDir(null), "scr/actions/file_info").exists());
        // A deleted bundled action does not come back when the list opens again
        tool(a, 5);
        assertEquals("select_all", rows(menu()));
    }
}
