/*
 * Checks compare mode between two open tabs: a.bin and b.bin are opened, and b.bin, the current
 * tab, is compared with the first tab through the tool panel. Each compare step must select
 * exactly one differing byte. A step that finds no further difference must show a "Not found"
 * toast. The second test shrinks a compared file on disk after compare mode starts, and both
 * directions must still end with "Not found".
 */
package com.zalneto.hexedit.hexeditor;

import static com.zalneto.hexedit.hexeditor.HexTestSupport.alert;
import static com.zalneto.hexedit.hexeditor.HexTestSupport.file;
import static com.zalneto.hexedit.hexeditor.HexTestSupport.idle;
import static com.zalneto.hexedit.hexeditor.HexTestSupport.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalneto.hexedit.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HexCompareTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final HexTestSupport app = new HexTestSupport();

    /**
     * Searches the view tree depth first and returns the first ListView it meets, or null. A view
     * that is not a ViewGroup fails the loop test at once, so leaves end the search there.
     */
    private static ListView list(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = list(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    /**
     * The toast is reset first so that a "Not found" left by an earlier step cannot pass this one.
     * A negative expected value means no difference is left in that direction. Any other value
     * means the selection must be that one byte.
     */
    private void go(int menuId, long expected) {
        ShadowToast.reset();
        app.menu(menuId);
        app.settle();
        if (expected < 0) {
            assertEquals("Not found", ShadowToast.getTextOfLatestToast());
        } else {
            assertEquals(expected, app.vals().START_CHANGE);
            assertEquals(expected, app.vals().STOP_CHANGE);
        }
    }

    private void compareWithFirstTab() {
        app.menu(R.id.action_tool_panel);
        item(alert(), 2);
        // The tabs to compare with are listed in the latest dialog, so their ListView is found by
        // walking the dialog's whole window.
        ListView tabs = list(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals("a.bin", tabs.getAdapter().getItem(0).toString());
        // Row 0 is a.bin, so the current tab, b.bin, is compared against it.
        tabs.performItemClick(null, 0, 0);
        idle();
        assertTrue(app.vals().isCompareModeEnabled());
    }

    @Test
    public void stepsThroughDifferencesBothWaysAndLeavesCompareMode() throws Exception {
        byte[] a = new byte[40], b = new byte[48];
        // a.bin is 40 zero bytes. b.bin is 48 bytes with ones at 3, 5 and 20, and at 44, which
        // lies past a.bin's end.
        b[3] = b[5] = b[20] = 1;
        b[44] = 1;
        app.open(file(tmp.getRoot(), "a.bin", a));
        app.openMore(file(tmp.getRoot(), "b.bin", b));
        compareWithFirstTab();

        go(R.id.action_compare_next, 3);
        go(R.id.action_compare_next, 5);
        go(R.id.action_compare_next, 20);
        // The one at 44 is not reported, because a.bin has no byte there to compare it with.
        go(R.id.action_compare_next, -1);
        // The failed step left the selection at 20, so going back reaches 5 first.
        go(R.id.action_compare_back, 5);
        go(R.id.action_compare_back, 3);
        go(R.id.action_compare_back, -1);

        app.menu(R.id.action_compare_disable);
        assertFalse(app.vals().isCompareModeEnabled());
    }

    @Test
    public void aFileShortenedOnDiskEndsTheSearchBothWays() throws Exception {
        app.open(file(tmp.getRoot(), "a.bin", new byte[200000]));
        app.openMore(file(tmp.getRoot(), "b.bin", new byte[200000]));
        // 0x249f0 is 150000, so compare steps start deep inside both 200000-byte files.
        app.select("249f0", "249f0");
        compareWithFirstTab();
        // a.bin is rewritten on disk as 10 bytes while its tab still holds the old length of
        // 200000.
        file(tmp.getRoot(), "a.bin", new byte[10]);

        go(R.id.action_compare_next, -1);
        go(R.id.action_compare_back, -1);
    }
}
