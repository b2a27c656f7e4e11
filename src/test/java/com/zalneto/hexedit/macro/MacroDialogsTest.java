/*
 * Tests that a macro's inputStr, msg and __editorChooseFile requests show a dialog one at a time
 * and hold the script until each is answered. The script then prints what it got, and that text
 * ends up as the latest toast. One test answers every dialog; the other closes each with back and
 * expects both inputStr and the chooser to yield empty strings.
 */
package com.zalneto.hexedit.macro;

import static com.zalneto.hexedit.macro.MacroTestScreens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.zalneto.hexedit.FileDialog;
import com.zalneto.hexedit.HexActivity;
import com.zalneto.hexedit.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The requests that open dialogs: msg, inputStr, __editorChooseFile. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MacroDialogsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The %s is filled with the temp folder, so the chooser opens there. The brackets in print
     * make empty answers visible as "[]".
     */
    private static final String SCRIPT = "var n = inputStr('Name?')\nmsg('Hi', n)\nvar f = __editorChooseFile('%s')\nprint('[' + n + '][' + f + ']')\n";

    /**
     * Opens a hex file in the temp folder, which the chooser later lists as data.bin. It saves
     * SCRIPT as the action "ask" and starts it from the macro actions list.
     */
    private HexActivity start() throws Exception {
        HexActivity a = openHex(tmp.getRoot(), "0123456789abcdef");
        action(a, "ask", String.format(SCRIPT, tmp.getRoot()));
        tool(a, 5);
        pick(menu(), "ask");
        pick(menu(), "Run");
        return a;
    }

    /**
     * Polls until a FileDialog fragment has its dialog, then returns the first FileDialog among
     * the activity's fragments.
     */
    private static FileDialog chooser(HexActivity a) {
        waitFor("file chooser", () -> {
            for (Fragment f : a.getSupportFragmentManager().getFragments())
                if (f instanceof FileDialog && ((FileDialog) f).getDialog() != null) return true;
            return false;
        });
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof FileDialog) return (FileDialog) f;
        return null;
    }

    @Test
    public void dialogsShowAndTheScriptGoesOnWithTheAnswers() throws Exception {
        HexActivity a = start();
        AlertDialog name = alert("Name?");
        edit(name).setText("Bob");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog hi = alert("Hi");
        assertEquals("Bob", shadowOf(hi).getMessage().toString());
        hi.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ListView files = chooser(a).getDialog().findViewById(R.id.listView1);
        // The folder is listed off the main thread, so the test polls until data.bin is the only
        // row.
        waitFor("folder listed", () -> rows(files).equals("data.bin"));
        pick(files, "data.bin");
        waitFor("run end", () -> !progressUp());
        // The chooser answers with the full path of the picked file, which is the temp folder, a
        // slash and data.bin.
        assertEquals("[Bob][" + tmp.getRoot() + "/data.bin]", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dialogsClosedWithBackAnswerNothingAndTheScriptGoesOn() throws Exception {
        HexActivity a = start();
        // Back on the name dialog, then on the message and on the chooser, must still let the
        // script carry on to its print.
        alert("Name?").onBackPressed();
        alert("Hi").onBackPressed();
        chooser(a).getDialog().onBackPressed();
        waitFor("run end", () -> !progressUp());
        assertEquals("[][]", ShadowToast.getTextOfLatestToast());
    }
}
