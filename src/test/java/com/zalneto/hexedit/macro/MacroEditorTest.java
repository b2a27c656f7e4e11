/*
 * Tests of MacroActivity, opened from tool panel entry 4. Its fragments are found by tag: "0" is
 * the file list, "1" the result terminal and "2" the editor. The tests browse and create scripts,
 * type with auto indent and syntax colouring, and save to where macro actions are read. They also
 * run scripts whose output is read off the terminal, stop a run with back, and report read and
 * write errors. The helpers read m, so each test sets it, through openEditor or directly, before
 * using them.
 */
package com.zalneto.hexedit.macro;

import static com.zalneto.hexedit.macro.MacroTestScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.text.Editable;
import android.text.style.ForegroundColorSpan;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalneto.hexedit.HexActivity;
import com.zalneto.hexedit.InfoDialog;
import com.zalneto.hexedit.MacroActivity;
import com.zalneto.hexedit.R;
import com.zalneto.hexedit.terminal.TerminalData;
import com.zalneto.hexedit.terminal.TerminalView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** Tool panel "Macro editor": MacroActivity's file list, editor and result terminal. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MacroEditorTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private MacroActivity m;

    private Fragment fragment(int tag) {
        // Tags are the fragment numbers as strings.
        return m.getSupportFragmentManager().findFragmentByTag(tag + "");
    }

    private ListView files() {
        return fragment(0).getView().findViewById(R.id.listView1);
    }

    private MacroEditText editor() {
        return (MacroEditText) fragment(2).getView();
    }

    private void back() {
        m.onBackPressed();
        ShadowLooper.idleMainLooper();
    }

    private void menuItem(int id) {
        shadowOf(m).clickMenuItem(id);
        ShadowLooper.idleMainLooper();
    }

    /** Types s at the cursor, as the keyboard does. */
    private void type(String s) {
        // Inserts at the selection start without removing any selected text.
        int c = editor().getSelectionStart();
        editor().getText().replace(c, c, s);
    }

    /**
     * Gives the colour of the last ForegroundColorSpan touching the word's first occurrence, or 0
     * when none covers it; the tests treat 0 as "not coloured yet".
     */
    private int colour(String word) {
        Editable e = editor().getText();
        int at = e.toString().indexOf(word);
        ForegroundColorSpan[] s = e.getSpans(at, at + word.length(), ForegroundColorSpan.class);
        return s.length == 0 ? 0 : s[s.length - 1].getForegroundColor();
    }

    /** The text on the result terminal's screen. */
    private String screen() throws Exception {
        // tdata is private in TerminalView, so it is read by reflection.
        Field f = TerminalView.class.getDeclaredField("tdata");
        f.setAccessible(true);
        // Only the 24 by 80 character grid is kept; the three byte grids are filled but not read.
        char[][] c = new char[24][80];
        ((TerminalData) f.get(fragment(1).getView())).fillViewBuffer(c, new byte[24][80], new byte[24][80], new byte[24][80]);
        StringBuilder s = new StringBuilder();
        // NUL cells become spaces and each row is trimmed, so the result always has 24 lines,
        // blank ones included.
        for (char[] line : c) s.append(new String(line).replace('\0', ' ').trim()).append('\n');
        return s.toString();
    }

    /** The text of the message dialog on screen, or "". */
    private String told() {
        Dialog d = ShadowDialog.getLatestDialog();
        // "" when the latest dialog is not an InfoDialog or is no longer showing.
        return d instanceof InfoDialog && d.isShowing() ? ((TextView) d.findViewById(R.id.warning_view)).getText().toString() : "";
    }

    /** Opens the macro editor from the hex screen's tool panel, on the scripts folder. */
    private void openEditor(HexActivity a) {
        tool(a, 4);
        m = started(a).get();
        // The scripts folder is listed off the main thread, so the test polls for its three
        // folders.
        waitFor("scripts", () -> rows(files()).equals("actions classes examples"));
    }

    /** Opens examples/hello.mac in the editor, with the cursor at its end. */
    private void openHello(HexActivity a) {
        openEditor(a);
        pick(files(), "examples");
        waitFor("examples", () -> rows(files()).equals("hello.mac"));
        pick(files(), "hello.mac");
        waitFor("script", () -> editor().getText().toString().contains("print('Hello')"));
        // With the cursor at the end, typed text goes after the existing script.
        editor().setSelection(editor().length());
    }

    @Test
    public void browseCreateOpenEditSave() throws Exception {
        HexActivity a = openHex(tmp.getRoot(), "0123456789abcdef");
        openEditor(a);

        // Back in a folder goes up, not out of the screen
        pick(files(), "examples");
        waitFor("examples", () -> rows(files()).equals("hello.mac"));
        back();
        waitFor("scripts again", () -> rows(files()).equals("actions classes examples"));
        assertFalse(m.isFinishing());

        pick(files(), "actions");
        waitFor("actions", () -> rows(files()).equals("file_info select_all"));
        // This button opens a menu whose "File" entry asks for a name and creates an empty script
        // in the open folder.
        fragment(0).getView().findViewById(R.id.imageButton6).performClick();
        ShadowLooper.idleMainLooper();
        pick(menu(), "File");
        AlertDialog name = alert("Create");
        edit(name).setText("mine");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File mine = new File(a.getExternalFilesDir(null), "scr/actions/mine");
        waitFor("created", mine::exists);
        back();
        waitFor("scripts", () -> rows(files()).equals("actions classes examples"));
        pick(files(), "actions");
        waitFor("mine listed", () -> rows(files()).equals("file_info mine select_all"));

        pick(files(), "mine");
        assertTrue(fragment(2).isVisible());
        assertEquals("Macro [mine]", m.getActionBar().getTitle().toString());
        type("var n = 'a'\nif n\n");
        // A newline after "if n" adds four spaces of indent to the next line.
        assertEquals("var n = 'a'\nif n\n    ", editor().getText().toString());
        // A string still being typed leaves a backslash at the end of the text
        type("print(n)\nprint('\\");
        // The clock moves so that the editor's 300 ms reparse runs, as on a device: it mends a
        // parse of older text that finished last.
        waitFor("colours", () -> {
            // Each poll advances the main looper clock by 300 ms.
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            return colour("var") != 0 && colour("if") != 0 && colour("print") != 0 && colour("'a'") != 0;
        });
        // var and if share the keyword colour, while print and the string 'a' each get a different
        // one.
        assertEquals(colour("var"), colour("if"));
        assertNotEquals(colour("var"), colour("print"));
        assertNotEquals(colour("print"), colour("'a'"));

        menuItem(R.id.action_save);
        // The saved file is the text exactly as typed, auto-inserted indent included.
        assertEquals("var n = 'a'\nif n\n    print(n)\nprint('\\", new String(Files.readAllBytes(mine.toPath())));
        // Saved where macro actions look
        tool(a, 5);
        assertEquals("file_info mine select_all", rows(menu()));
    }

    @Test
    public void colouringAndAutoIndentFollowTheSettings() throws Exception {
        HexActivity a = openHex(tmp.getRoot(), "0123456789abcdef");
        // commit writes at once, so the disabled settings are in place before the editor opens.
        a.getSharedPreferences("settings", 0).edit().putBoolean("syntaxcolor", false).putBoolean("autospace", false).commit();
        openHello(a);
        type("\nif n\n");
        // Eight 300 ms ticks give any reparse a chance to run, so the asserts below see that no
        // colours or indent were added.
        for (int i = 0; i < 8; i++) {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue(editor().getText().toString().endsWith("\nif n\n"));
        assertEquals(0, editor().getText().getSpans(0, editor().length(), ForegroundColorSpan.class).length);
    }

    @Test
    public void runShowsOutputThenBackStopsAndLeaves() throws Exception {
        HexActivity a = openHex(tmp.getRoot(), "0123456789abcdef");
        openHello(a);
        // The script reads 3 bytes at offset 2, "234", and selects bytes 4 to 6. It then writes
        // the selection start and end, "46", over bytes 0 and 1, and prints the read text with the
        // file name.
        type("var s = __editorFileRead(2, 3)\nselect(6, 4)\n__editorFileWrite(0, '' + __editorSelStart() + __editorSelEnd())\nprint(s + ' ' + __editorFileName())\n");

        menuItem(R.id.action_exec);
        assertTrue(fragment(1).isVisible());
        // hello.mac prints "Hello" first, then the added line prints "234" and the file's full
        // path.
        String out = "Hello\n234 " + new File(tmp.getRoot(), "data.bin") + "\n";
        // Reading the screen may fail before the terminal has data, which counts as not there yet.
        waitFor("output", () -> { try { return screen().startsWith(out); } catch (Exception e) { return false; } });
        waitFor("selection", () -> vals(a).CHANGE && vals(a).START_CHANGE == 4 && vals(a).STOP_CHANGE == 6);
        assertEquals("46", bytes(a, 2)); // the new selection, read back at once

        // Back goes from the terminal to the editor, Open goes from the editor to the file list,
        // and back from the editor closes the activity.
        back();
        assertTrue(fragment(2).isVisible());
        menuItem(R.id.action_open);
        assertTrue(fragment(0).isVisible());
        pick(files(), "hello.mac");
        assertTrue(fragment(2).isVisible());
        back();
        assertTrue(m.isFinishing());
    }

    @Test
    public void backDuringARunStopsIt() throws Exception {
        HexActivity a = openHex(tmp.getRoot(), "0123456789abcdef");
        // The script stops at inputStr; the write after it would put 'X' at byte 0 if the run went
        // on.
        action(a, "wait", "var s = inputStr('Wait')\n__editorFileWrite(0, 'X')\n");
        openEditor(a);
        pick(files(), "actions");
        waitFor("actions", () -> rows(files()).contains("wait"));
        pick(files(), "wait");
        waitFor("script", () -> editor().getText().length() > 0);
        File pipes = m.getDir("pipes", 0);
        // The run is taken as ended once the pipes folder holds as many entries as before it
        // started.
        int fifos = pipes.list().length;

        menuItem(R.id.action_exec);
        AlertDialog wait = alert("Wait");
        back();
        assertTrue(fragment(2).isVisible());
        wait.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("run end", () -> pipes.list().length == fifos);
        // Byte 0 is still '0', so the write after the answered dialog never ran.
        assertEquals("0123", bytes(a, 4));
    }

    @Test
    public void readAndWriteErrorsAreReported() throws Exception {
        HexActivity a = openHex(tmp.getRoot(), "0123456789abcdef");
        // A folder among the actions, opened with Edit, cannot be read as a script
        new File(a.getExternalFilesDir(null), "scr/actions/dir").mkdirs();
        tool(a, 5);
        pick(menu(), "dir");
        pick(menu(), "Edit");
        m = started(a).get();
        waitFor("read error", () -> told().equals("Read error"));
        // After the read error the title shows an empty script name.
        assertEquals("Macro []", m.getActionBar().getTitle().toString());

        // Saved under the name of a folder, the script is not written: the user is told and it
        // does not run
        type("print('x')\n");
        menuItem(R.id.action_exec);
        // Running an unsaved script first asks for a name; "actions" is an existing folder, so the
        // write fails.
        Dialog save = ShadowDialog.getLatestDialog();
        edit(save).setText("actions");
        save.findViewById(R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Write error", told());
        // The result terminal stays hidden, showing the script was not run.
        assertFalse(fragment(1).isVisible());
    }
}
