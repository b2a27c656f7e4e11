/*
 * Checks tab handling. Files are opened from the built-in file manager, from VIEW intents sent
 * while the editor runs, and despite named pipes left behind by an ended process. Tabs are
 * switched in the drawer. Closing a tab with the close button in its drawer row is also checked:
 * an unchanged tab closes without asking, pending overwrites are saved after a prompt, and a file
 * already rewritten on disk can be restored to its original.
 */
package com.zalneto.hexedit.hexeditor;

import static com.zalneto.hexedit.hexeditor.HexTestSupport.alert;
import static com.zalneto.hexedit.hexeditor.HexTestSupport.button;
import static com.zalneto.hexedit.hexeditor.HexTestSupport.disk;
import static com.zalneto.hexedit.hexeditor.HexTestSupport.file;
import static com.zalneto.hexedit.hexeditor.HexTestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.TextView;

import com.zalneto.hexedit.FifoFile;
import com.zalneto.hexedit.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HexTabsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final HexTestSupport app = new HexTestSupport();

    /**
     * Builds the drawer row for pos from the adapter with no view to reuse, so that clicks act on
     * a row bound to the current tabs.
     */
    private View row(int pos) {
        return app.tabs().getAdapter().getView(pos, null, app.tabs());
    }

    @Test
    public void opensAFileTappedInTheFileManager() throws Exception {
        File f = file(tmp.getRoot(), "picked.bin", "Hello".getBytes());
        // Without an intent, the start screen shows. pick then walks the file manager down to the
        // file, and the test waits until one tab has it open.
        app.start(null);
        app.pick(f);
        app.waitOpened(1);
        assertEquals("picked.bin", app.activity.getActionBar().getTitle().toString());
        assertEquals(f.getAbsolutePath(), app.vals().FILENAME);
        // "Hello" starts with 0x48 ('H') and ends with 0x6f ('o') at index 4.
        assertEquals("48", app.cells().get(0));
        assertEquals("6f", app.cells().get(4));
    }

    @Test
    public void opensAlthoughAnEndedProcessLeftItsFifos() throws Exception {
        File f = file(tmp.getRoot(), "a.bin", new byte[]{7});
        // Reads FifoFile's static pipeID by reflection. Named pipes are then made in the app's
        // "pipes" folder under the next three ids, written in lowercase hex, as if an earlier
        // process had left them. Opening a.bin must still show its byte.
        Field id = FifoFile.class.getDeclaredField("pipeID");
        id.setAccessible(true);
        File pipes = RuntimeEnvironment.getApplication().getDir("pipes", 0);
        for (long i = (long) id.get(null), end = i + 3; i < end; i++)
            new ProcessBuilder("mkfifo", new File(pipes, Long.toString(i, 16)).getPath()).start().waitFor();
        app.open(f);
        assertEquals("07", app.cells().get(0));
    }

    @Test
    public void opensFilesSentByOtherAppsAndSwitchesTabsInTheDrawer() throws Exception {
        File a = file(tmp.getRoot(), "a.bin", new byte[]{1});
        File b = file(tmp.getRoot(), "b.bin", new byte[]{2, 2});
        app.open(a);
        app.openMore(b);
        // Because the activity is single task, the second VIEW intent goes to the running
        // activity, which is what controller.newIntent delivers. It opens b.bin as a second,
        // current tab.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK,
                app.activity.getPackageManager().getActivityInfo(app.activity.getComponentName(), 0).launchMode);
        assertEquals("b.bin", app.activity.getActionBar().getTitle().toString());
        assertEquals(2, app.vals().FILE_SIZE);

        // The home item opens the drawer, where the rows list the tabs in the order they were
        // opened.
        app.activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        idle();
        assertEquals("a.bin", ((TextView) row(0).findViewById(R.id.label)).getText().toString());
        assertEquals("b.bin", ((TextView) row(1).findViewById(R.id.label)).getText().toString());
        row(0).performClick();
        idle();
        assertEquals("a.bin", app.activity.getActionBar().getTitle().toString());
        assertEquals(a.getAbsolutePath(), app.vals().FILENAME);
        assertEquals("01", app.cells().get(0));
    }

    @Test
    public void closingAnUnchangedTabAsksNothing() throws Exception {
        app.open(file(tmp.getRoot(), "a.bin", new byte[]{1, 2, 3}));
        // imageButton1 in a drawer row closes that tab. With nothing changed, no question is asked
        // and the test only waits for the tab list to empty.
        row(0).findViewById(R.id.imageButton1).performClick();
        HexTestSupport.waitFor("tab closed", () -> app.tabs().getCount() == 0);
        assertNull(app.vals());
        // The latest alert being a ProgressDialog shows that no question dialog came after it. The
        // start screen, fragment "2", is shown again.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        assertTrue(app.activity.getSupportFragmentManager().findFragmentByTag("2").isVisible());
    }

    @Test
    public void closingATabWithPendingOverwritesAsksAndSaves() throws Exception {
        File f = file(tmp.getRoot(), "a.bin", new byte[]{1, 2, 3});
        app.open(f);
        app.tap(1);
        app.edit(0, "ff", false);
        app.settle();
        // The overwrite of 0xff at byte 1 is still pending, so the disk keeps the old bytes until
        // the tab is closed.
        assertArrayEquals(new byte[]{1, 2, 3}, disk(f));

        row(0).findViewById(R.id.imageButton1).performClick();
        app.settle();
        AlertDialog d = alert();
        assertEquals("File " + f.getAbsolutePath() + " has been modified\nSave changes or restore original file?",
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        // The positive button saves the pending overwrite before the tab closes.
        button(d, AlertDialog.BUTTON_POSITIVE);
        HexTestSupport.waitFor("tab closed", () -> app.tabs().getCount() == 0);
        assertArrayEquals(new byte[]{1, (byte) 0xff, 3}, disk(f));
    }

    @Test
    public void closingATabRewrittenOnDiskRestoresTheOriginal() throws Exception {
        File f = file(tmp.getRoot(), "a.bin", new byte[]{1, 2, 3});
        app.open(f);
        app.tap(1);
        // The insert reaches the disk at once, giving five bytes. When the tab is closed, the
        // negative button puts the original three bytes back, and the hex fragment, "0", is
        // hidden.
        app.edit(0, "aabb", true);
        button(alert(), AlertDialog.BUTTON_POSITIVE);
        app.settle();
        assertArrayEquals(new byte[]{1, (byte) 0xaa, (byte) 0xbb, 2, 3}, disk(f));

        row(0).findViewById(R.id.imageButton1).performClick();
        app.settle();
        button(alert(), AlertDialog.BUTTON_NEGATIVE);
        HexTestSupport.waitFor("tab closed", () -> app.tabs().getCount() == 0);
        assertArrayEquals(new byte[]{1, 2, 3}, disk(f));
        assertFalse(app.activity.getSupportFragmentManager().findFragmentByTag("0").isVisible());
    }
}
