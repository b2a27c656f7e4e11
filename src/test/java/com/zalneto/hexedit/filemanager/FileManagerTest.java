/*
 * Robolectric tests that drive the app's file manager through its real views. Each test opens it
 * from HexActivity's start screen, or from FileActivity, works on real files in the temporary
 * external folder, and then checks the list, the action bar title, dialogs and the files on disk.
 * Much of the file manager's work finishes later, so the helpers at the end find lists, dialogs
 * and messages by polling with waitFor, which advances the main looper and sleeps between checks.
 * setUp and tearDown manage a listener on UDP port 5010, and one test sends datagrams to it
 * directly; progress rows are also driven by calling FileProgressDialog.updateProgress.
 */
package com.zalneto.hexedit.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalneto.hexedit.FifoFile;
import com.zalneto.hexedit.FileActivity;
import com.zalneto.hexedit.HexStaticVals;
import com.zalneto.hexedit.FileDialog;
import com.zalneto.hexedit.HexActivity;
import com.zalneto.hexedit.InfoDialog;
import com.zalneto.hexedit.MenuDialog;
import com.zalneto.hexedit.R;
import com.zalneto.hexedit.hexeditor.HexFragmentMultitab;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    private File dir; // the "external" storage, a real temporary folder

    @Before
    public void setUp() throws Exception {
        // The application's nativeLibraryDir is pointed at the absolute path of target/native
        // before any activity is built, so every test here sees that folder as its native library
        // directory.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        dir = Environment.getExternalStorageDirectory();
        // Port 5010 is bound once per JVM, perhaps by another test's sandbox: stop that listener
        // and start this one's.
        waitFor("5010 bound", FileManagerTest::bound5010);
        // Each wait polls the kernel table, so init runs only after the port is seen free and the
        // test starts only after it is seen bound again.
        FileManager.destroy();
        waitFor("5010 free", () -> !bound5010());
        FileManager.init();
        waitFor("5010 bound", FileManagerTest::bound5010);
    }

    @After
    public void tearDown() {
        // Stopping the listener and waiting until the port is free leaves no socket from this test
        // behind.
        FileManager.destroy();
        waitFor("5010 free", () -> !bound5010());
    }

    @Test
    public void listsStoragesFoldersAndGoesUpWithBackAndTheArrow() throws Exception {
        new File(dir, "b").mkdir();
        new File(dir, "a.txt").createNewFile();
        new File(dir, "c").mkdir();
        new File(dir, ".hidden").createNewFile();
        new File(dir, "b/inner.bin").createNewFile();
        HexActivity a = openFileManager();
        ListView l = list(a);
        // The file manager's root lists storages rather than files, and its title is "STORAGES".
        assertEquals(Arrays.asList("internal", "external"), names(l));
        assertEquals("STORAGES", a.getActionBar().getTitle().toString());

        enter(l, "external");
        // Folders come before files, and each group is in name order; ".hidden" is absent, so
        // names starting with a dot are not listed.
        assertEquals(Arrays.asList("b", "c", "a.txt"), names(l));
        enter(l, "b");
        assertEquals(Arrays.asList("inner.bin"), names(l));
        assertEquals(dir + "/b", a.getActionBar().getTitle().toString());

        // Back goes up only one level, from b to the external root, while the home arrow below
        // returns straight to the storages.
        a.onBackPressed();
        waitFor("list", l::isEnabled);
        assertEquals(Arrays.asList("b", "c", "a.txt"), names(l));
        // The storages are checked right after the home arrow with no wait, so this step does not
        // load asynchronously.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertEquals(Arrays.asList("internal", "external"), names(l));

        // Back at the storage level leaves the file manager: its fragment (tag "1") is hidden and
        // the start screen (tag "2") is shown again.
        a.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("1").isHidden());
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("2").isVisible());
    }

    @Test
    public void sortsByTheSortSettingsWithFoldersFirst() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putInt("sort2", 2).putInt("sort1", 1).commit(); // by date, descending
        new File(dir, "old.txt").createNewFile();
        // Times are set in milliseconds and the list holds them divided by 1000, so new.txt at
        // 3,000,000 ms reads as date 3000 below.
        new File(dir, "old.txt").setLastModified(1000_000L);
        new File(dir, "new.txt").createNewFile();
        new File(dir, "new.txt").setLastModified(3000_000L);
        new File(dir, "mid.txt").createNewFile();
        new File(dir, "mid.txt").setLastModified(2000_000L);
        new File(dir, "zdir").mkdir();
        new File(dir, "zdir").setLastModified(500_000L); // the oldest, yet first
        ListView l = list(openFileManager());
        enter(l, "external");
        // Folders stay ahead even when sorting by date: zdir, the oldest at 500,000 ms, comes
        // first, and the files follow from newest to oldest.
        assertEquals(Arrays.asList("zdir", "new.txt", "mid.txt", "old.txt"), names(l));
        assertEquals(3000L, ((FileHolder) l.getAdapter().getItem(1)).date);
    }

    @Test
    public void opensAFileInAHexTab() throws Exception {
        Files.write(new File(dir, "data.bin").toPath(), new byte[]{1, 2, 3});
        HexActivity a = openFileManager();
        ListView l = list(a);
        enter(l, "external");
        tap(l, "data.bin");
        HexFragmentMultitab hex = (HexFragmentMultitab) a.getSupportFragmentManager().findFragmentByTag("0");
        // The tab is polled until getNowVals returns values, not only until it is visible, because
        // the file is loaded after the tab appears.
        waitFor("tab", () -> hex.isVisible() && hex.getNowVals() != null);
        // FILENAME holds the full path, built from the external folder and the tapped name.
        assertEquals(dir + "/data.bin", hex.getNowVals().FILENAME);
    }

    @Test
    public void fileActivityHandsFilesToAnotherAppAndAsksTheTypeOfAnUnknownOne() throws Exception {
        new File(dir, "note.txt").createNewFile();
        new File(dir, "data.qqq").createNewFile();
        // The first screen of a restored process: no HexActivity has set the native paths
        HexStaticVals.libspath = null;
        FifoFile.setFifoDir("");
        // A viewer that accepts ACTION_VIEW for any MIME type is registered, so a view intent
        // resolves and can be read back from the shadow as started.
        ComponentName viewer = new ComponentName("some.viewer", "some.viewer.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
        FileActivity fa = Robolectric.buildActivity(FileActivity.class).setup().get();
        ListView l = list(fa);
        // FileActivity loads its storages asynchronously, which is why the test waits before
        // entering external.
        waitFor("storages", () -> names(l).contains("external"));
        enter(l, "external");

        tap(l, "note.txt");
        // The file goes out as a content URI under the app's provider authority with the read
        // grant flag, and the .txt name gives it the type text/plain.
        Intent sent = shadowOf(fa).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("content", sent.getData().getScheme());
        assertEquals("com.zalneto.hexedit.provider", sent.getData().getAuthority());
        assertTrue(sent.getData().getPath().endsWith(dir + "/note.txt"));
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The .qqq extension gets no type, so a MenuDialog asks for one; its item 0, "Text", sends
        // the file as text/plain.
        tap(l, "data.qqq");
        MenuDialog open = dialog(MenuDialog.class);
        ListView items = findList(open.getWindow().getDecorView());
        assertEquals("Text", items.getAdapter().getItem(0));
        items.performItemClick(null, 0, 0);
        sent = shadowOf(fa).getNextStartedActivity();
        assertEquals("text/plain", sent.getType());
        assertTrue(sent.getData().getPath().endsWith(dir + "/data.qqq"));

        // The first back leaves the folder for the storage list, and the second finishes
        // FileActivity.
        fa.onBackPressed();
        waitFor("storages", () -> names(l).contains("internal"));
        fa.onBackPressed();
        assertTrue(fa.isFinishing());
    }

    @Test
    public void selectsByLongPressTogglesAndCancels() throws Exception {
        new File(dir, "x.txt").createNewFile();
        new File(dir, "y.txt").createNewFile();
        HexActivity a = openFileManager();
        ListView l = list(a);
        enter(l, "external");
        // A long press starts selection mode with that entry checked and changes the panel: copy
        // (imageButton1) is shown and create (imageButton6) is hidden.
        longPress(l, "x.txt");
        assertTrue(checked(l, 0));
        assertFalse(checked(l, 1));
        assertEquals(View.VISIBLE, panel(a, R.id.imageButton1).getVisibility()); // copy
        assertEquals(View.GONE, panel(a, R.id.imageButton6).getVisibility()); // create

        // In selection mode a tap toggles an entry's check instead of opening it, so y ends up
        // checked and x unchecked.
        tap(l, "y.txt");
        tap(l, "x.txt");
        assertFalse(checked(l, 0));
        assertTrue(checked(l, 1));

        // Cancel leaves selection mode: freshly built rows hide their check box, and the panel
        // returns to create.
        panel(a, R.id.imageButton5).performClick(); // cancel
        assertEquals(View.GONE, l.getAdapter().getView(0, null, l).findViewById(R.id.check).getVisibility());
        assertEquals(View.GONE, panel(a, R.id.imageButton1).getVisibility());
        assertEquals(View.VISIBLE, panel(a, R.id.imageButton6).getVisibility());
    }

    @Test
    public void copiesAndCutsThenPastesIntoAnotherFolder() throws Exception {
        Files.write(new File(dir, "x.txt").toPath(), "xx".getBytes());
        new File(dir, "y.txt").createNewFile();
        new File(dir, "to").mkdir();
        new File(dir, "to2").mkdir();
        HexActivity a = openFileManager();
        ListView l = list(a);
        enter(l, "external");
        longPress(l, "x.txt");
        tap(l, "y.txt");
        // Copy only records the selection; nothing is written until paste is clicked in the target
        // folder.
        panel(a, R.id.imageButton1).performClick(); // copy
        enter(l, "to");
        panel(a, R.id.imageButton3).performClick(); // paste
        // The paste runs in the background and the target list is refreshed when it ends, so
        // polling the names waits for both copies.
        waitFor("copies listed", () -> names(l).equals(Arrays.asList("x.txt", "y.txt")));
        assertEquals("xx", read("to/x.txt"));
        // Copy leaves the source in place, unlike the cut below.
        assertTrue(new File(dir, "x.txt").exists());

        longPress(l, "x.txt");
        panel(a, R.id.imageButton2).performClick(); // cut
        // x.txt is now selected inside "to"; back returns to the external root, and to2 is entered
        // with the cut still pending.
        a.onBackPressed();
        waitFor("list", l::isEnabled);
        enter(l, "to2");
        panel(a, R.id.imageButton3).performClick();
        // The move is complete only when the new list shows x.txt and the source under "to" is
        // gone.
        waitFor("moved", () -> names(l).equals(Arrays.asList("x.txt")) && !new File(dir, "to/x.txt").exists());
        assertEquals("xx", read("to2/x.txt"));
    }

    @Test
    public void deletesOnlyAfterConfirmation() throws Exception {
        new File(dir, "x.txt").createNewFile();
        new File(dir, "d").mkdir();
        new File(dir, "d/inner").createNewFile();
        HexActivity a = openFileManager();
        ListView l = list(a);
        enter(l, "external");
        longPress(l, "x.txt");
        tap(l, "d");
        // Delete (imageButton4) asks "Are you sure?" first, and the negative answer leaves both
        // x.txt and the folder d untouched.
        panel(a, R.id.imageButton4).performClick();
        AlertDialog sure = dialog(AlertDialog.class);
        assertEquals("Are you sure?", shadowOf(sure).getMessage().toString());
        sure.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(new File(dir, "x.txt").exists());

        panel(a, R.id.imageButton4).performClick();
        // The positive answer also removes the folder d together with its content, which leaves
        // the listing empty.
        dialog(AlertDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("deleted", () -> names(l).isEmpty());
        assertFalse(new File(dir, "x.txt").exists());
        assertFalse(new File(dir, "d").exists());
    }

    @Test
    public void renamesTheSelectedFile() throws Exception {
        Files.write(new File(dir, "x.txt").toPath(), "xx".getBytes());
        HexActivity a = openFileManager();
        ListView l = list(a);
        enter(l, "external");
        longPress(l, "x.txt");
        // Rename (imageButton7) opens an input filled with the current name, and the file keeps
        // its content under the new name.
        panel(a, R.id.imageButton7).performClick();
        AlertDialog input = dialog(AlertDialog.class);
        EditText name = (EditText) shadowOf(input).getView();
        assertEquals("x.txt", name.getText().toString());
        name.setText("z.txt");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("renamed", () -> names(l).equals(Arrays.asList("z.txt")));
        assertEquals("xx", read("z.txt"));
    }

    @Test
    public void createsAFileAndAFolderAndRefusesAnEmptyName() throws Exception {
        HexActivity a = openFileManager();
        ListView l = list(a);
        enter(l, "external");
        // create picks item 0 (file) or 1 (folder) from the create menu; an empty name is refused
        // with a message and nothing is created.
        create(a, 0, "");
        waitForInfo("You need to enter file name");
        create(a, 0, "new.txt");
        create(a, 1, "newdir");
        // Folders come first here too, so newdir precedes new.txt.
        waitFor("created", () -> names(l).equals(Arrays.asList("newdir", "new.txt")));
        assertTrue(new File(dir, "new.txt").isFile());
        assertTrue(new File(dir, "newdir").isDirectory());
    }

    @Test
    public void progressDialogPausesResumesAndStopsRunningCopies() throws Exception {
        for (String n : new String[]{"big1", "big2"}) {
            // setLength makes each file 3 << 30 = 3,221,225,472 bytes (3 GiB), so a copy is still
            // running when the test pauses it.
            try (RandomAccessFile f = new RandomAccessFile(new File(dir, n), "rw")) { f.setLength(3L << 30); }
        }
        new File(dir, "to").mkdir();
        File copy1 = new File(dir, "to/big1"), copy2 = new File(dir, "to/big2");
        HexActivity a = openFileManager();
        ListView l = list(a);
        enter(l, "external");
        startCopy(a, l, "big1");
        FileProgressDialog pd = dialog(FileProgressDialog.class);
        // Each running operation gets a row in the progress dialog; in a row, button1 toggles
        // pause and button2 stops.
        waitFor("one row", () -> rows(pd).size() == 1);
        rows(pd).get(0).findViewById(R.id.button1).performClick(); // pause
        // Paused is judged by the copy's size staying the same over 300 ms (see stable).
        waitFor("paused", () -> stable(copy1));
        // Cancelling only hides the dialog; the paused copy keeps its row, which comes back first
        // of two once the second copy starts.
        pd.cancel();

        a.onBackPressed();
        waitFor("list", l::isEnabled);
        startCopy(a, l, "big2");
        FileProgressDialog pd2 = dialog(FileProgressDialog.class);
        waitFor("two rows", () -> rows(pd2).size() == 2);
        rows(pd2).get(1).findViewById(R.id.button1).performClick();
        waitFor("paused", () -> stable(copy2));

        long size = copy1.length();
        rows(pd2).get(0).findViewById(R.id.button1).performClick(); // resume
        waitFor("resumed", () -> copy1.length() > size);
        // The stop view is taken before cancel so it can be clicked after the dialog has closed;
        // the stop must still reach the operation and remove the partial copy.
        View stop = rows(pd2).get(0).findViewById(R.id.button2);
        pd2.cancel();
        stop.performClick(); // with the dialog closed
        waitFor("first stopped", () -> !copy1.exists() && stable(copy2)); // its last message is in
        // imageButton8 shows the dialog again, and the stopped copy's row is gone, leaving only
        // big2, which is still paused.
        panel(a, R.id.imageButton8).performClick(); // "Files operations"
        waitFor("only the running row", () -> pd2.isShowing() && rows(pd2).size() == 1);
        assertTrue(((TextView) rows(pd2).get(0).findViewById(R.id.textView1)).getText().toString().endsWith("big2"));
        // Stopping the last operation removes its partial file and hides the dialog, since no rows
        // remain.
        rows(pd2).get(0).findViewById(R.id.button2).performClick();
        waitFor("dialog hidden", () -> !pd2.isShowing() && !copy2.exists());
    }

    @Test
    public void asksWhenTheNameExistsAndActsOnTheAnswer() throws Exception {
        new File(dir, "to").mkdir();
        for (String n : new String[]{"x", "y", "z"}) {
            Files.write(new File(dir, n).toPath(), "new".getBytes());
            Files.write(new File(dir, "to/" + n).toPath(), "old".getBytes());
        }
        HexActivity a = openFileManager();
        ListView l = list(a);
        enter(l, "external");
        longPress(l, "x");
        tap(l, "y");
        tap(l, "z");
        panel(a, R.id.imageButton1).performClick();
        enter(l, "to");
        panel(a, R.id.imageButton3).performClick();
        // The item is compared by identity, because the names x, y and z are the same before and
        // after the copy.
        Object listed = l.getAdapter().getItem(0); // the list is read again when the copy ends

        // x is asked about first; its buttons are overwrite (positive), Skip (negative) and Stop
        // (neutral), and the dialog's view is an "Apply to all" check box.
        AlertDialog q = question("File exists: " + dir + "/to/x");
        assertEquals("Skip", q.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Stop", q.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals("Apply to all", ((CheckBox) shadowOf(q).getView()).getText().toString());
        q.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // overwrite
        q = question("File exists: " + dir + "/to/y");
        ((CheckBox) shadowOf(q).getView()).setChecked(true);
        // Skip with "Apply to all" checked also answers for z, so no third question appears and z
        // keeps its old content.
        q.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // skip, for all
        // The end of the copy shows as three entries whose first item is a new object.
        waitFor("copy ended", () -> l.getAdapter().getCount() == 3 && l.getAdapter().getItem(0) != listed);
        assertEquals(0, shownQuestions());
        assertEquals("new", read("to/x"));
        assertEquals("old", read("to/y"));
        assertEquals("old", read("to/z"));
    }

    @Test
    public void addsAStorageAndDeletesOnlyAddedOnes() throws Exception {
        new File(dir, "in").mkdir();
        new File(dir, "in/f.txt").createNewFile();
        HexActivity a = openFileManager();
        ListView l = list(a);
        // At the storage level, imageButton6 adds a storage rather than creating a file.
        panel(a, R.id.imageButton6).performClick();
        // The two fields are found by numeric ids: the name goes into 0x1000 and the path into
        // 0x1001, here the "in" folder.
        AlertDialog add = dialog(AlertDialog.class);
        ((EditText) add.findViewById(0x1000)).setText("mine");
        ((EditText) add.findViewById(0x1001)).setText(dir + "/in");
        add.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Ok"
        ShadowLooper.idleMainLooper();
        // The added storage follows the built-in ones and opens to the folder given as its path.
        assertEquals(Arrays.asList("internal", "external", "mine"), names(l));
        enter(l, "mine");
        assertEquals(Arrays.asList("f.txt"), names(l));
        a.onBackPressed();
        assertEquals(Arrays.asList("internal", "external", "mine"), names(l));

        // A long press on a storage opens a list dialog whose item 0 deletes it; this is refused
        // for built-in storages with a message and succeeds for "mine".
        longPress(l, "internal");
        dialogItem(0);
        waitForInfo("You can delete storages that was created manually only");
        longPress(l, "mine");
        dialogItem(0);
        assertEquals(Arrays.asList("internal", "external"), names(l));
    }

    @Test
    public void fileDialogHandsThePickedFileAndCloses() throws Exception {
        new File(dir, "sub").mkdir();
        new File(dir, "sub/pick.me").createNewFile();
        HexActivity a = Robolectric.buildActivity(HexActivity.class).setup().get();
        final List<String> picked = new ArrayList<>();
        // FileDialog starts at the given path rather than at the storage list, and setAutocancel
        // makes it close after a pick.
        FileDialog d = FileDialog.getInstance(dir.getPath());
        d.setAutocancel(true);
        d.setOnFileChangeListener(picked::add);
        d.show(a);
        ShadowLooper.idleMainLooper();
        // The file list is the dialog's first child fragment, and its header (textView1) shows the
        // current folder.
        Fragment files = d.getChildFragmentManager().getFragments().get(0);
        ListView l = files.getView().findViewById(R.id.listView1);
        waitFor("list", () -> names(l).equals(Arrays.asList("sub")));
        TextView header = files.getView().findViewById(R.id.textView1);
        assertEquals(dir.getPath(), header.getText().toString());
        enter(l, "sub");
        assertEquals(dir + "/sub", header.getText().toString());
        // imageButton is the dialog's up arrow; from sub it returns to dir.
        files.getView().findViewById(R.id.imageButton).performClick(); // up
        waitFor("up", () -> names(l).equals(Arrays.asList("sub")));
        enter(l, "sub");
        tap(l, "pick.me");
        ShadowLooper.idleMainLooper();
        // The listener gets the full path exactly once, and afterwards no dialog is showing.
        assertEquals(Arrays.asList(dir + "/sub/pick.me"), picked);
        assertFalse(d.getDialog() != null && d.getDialog().isShowing());
    }

    @Test
    public void aFolderThatCannotBeOpenedShowsWhy() throws Exception {
        new File(dir, "gone").mkdir();
        ListView l = list(openFileManager());
        enter(l, "external");
        // The folder is deleted after it has been listed, so the tap fails: the system error is
        // shown after "Open directory failed" and the list is left empty.
        new File(dir, "gone").delete();
        tap(l, "gone");
        waitFor("list", l::isEnabled);
        waitForInfo("Open directory failed\nNo such file or directory");
        assertTrue(names(l).isEmpty());
    }

    @Test
    public void pastingAFolderIntoItselfOrAFileOntoItselfIsRefused() throws Exception {
        new File(dir, "f").mkdir();
        new File(dir, "x.txt").createNewFile();
        HexActivity a = openFileManager();
        ListView l = list(a);
        enter(l, "external");
        longPress(l, "f");
        panel(a, R.id.imageButton1).performClick();
        enter(l, "f");
        panel(a, R.id.imageButton3).performClick();
        // Pasting f into itself is refused with a message before anything is copied, so f stays
        // empty.
        waitForInfo("Copy failed: " + dir + "/f\nA folder cannot go into itself");
        assertEquals(0, new File(dir, "f").list().length);

        a.onBackPressed();
        waitFor("list", l::isEnabled);
        longPress(l, "x.txt");
        // A cut pasted into the same folder has the same file as source and target, which is
        // refused and leaves x.txt in place.
        panel(a, R.id.imageButton2).performClick(); // cut, and paste in the same folder
        panel(a, R.id.imageButton3).performClick();
        waitForInfo("Move failed: " + dir + "/x.txt\nSource and target are the same");
        assertTrue(new File(dir, "x.txt").exists());
    }

    @Test
    public void aFailedOperationShowsItsMessage() throws Exception {
        new File(dir, "x.txt").createNewFile();
        HexActivity a = openFileManager();
        enter(list(a), "external");
        // Creating a folder over an existing file reports the system error after the full path.
        create(a, 1, "x.txt");
        waitForInfo("Create failed: " + dir + "/x.txt\nFile exists");
    }

    @Test
    public void theListenerOutlivesShortAndOddMessages() throws Exception {
        openFileManager();
        // Fields are split by \003; Java's octal escape takes at most three digits, so "\00312" is
        // the separator followed by "12".
        send("0\00312\0031\003");          // progress with too few fields
        send("1\00312\003Only text\003");   // question with too few fields
        send("2\00312\003");                // message without text
        send("2\00380000000\003Big id\003");
        // Well-formed messages are still shown after the short ones, which proves none of them
        // stopped the listener.
        waitForInfo("Big id");
        send("2\00312\003Still listening\003");
        waitForInfo("Still listening");
    }

    @Test
    public void progressRowsFollowTheOperationsStillRunning() {
        HexActivity a = Robolectric.buildActivity(HexActivity.class).setup().get();
        FileProgressDialog pd = new FileProgressDialog(a);
        pd.show();
        // The lists are parallel, one entry per operation: an id, a name, two numbers and a flag.
        pd.updateProgress(longs(1, 2, 3), strings("one", "two", "three"), ints(1, 2, 3), ints(9, 9, 9), bools(3));
        // Each call lists the operations still running, so the rows for ids 1 and 2, missing from
        // this call, are removed.
        pd.updateProgress(longs(3), strings("three"), ints(5), ints(9), bools(1));
        assertEquals(1, rows(pd).size());
        assertEquals("three", ((TextView) rows(pd).get(0).findViewById(R.id.textView1)).getText().toString());
        // Rows keep their order of first appearance, not the order in the call: three stays first
        // and the new id 4 is added after it.
        pd.updateProgress(longs(4, 3), strings("four", "three"), ints(1, 7), ints(9, 9), bools(2));
        assertEquals(2, rows(pd).size());
        assertEquals("three", ((TextView) rows(pd).get(0).findViewById(R.id.textView1)).getText().toString());
        assertEquals("four", ((TextView) rows(pd).get(1).findViewById(R.id.textView1)).getText().toString());
    }

    @Test
    public void aRowsStopButtonStopsItsOwnOperationWhenTheIdsComeInAnotherOrder() throws Exception {
        // Two real sleep processes supply real pids, so the effect of a row's stop button can be
        // seen on the process whose id that row carries.
        Process one = new ProcessBuilder("sleep", "60").start(), two = new ProcessBuilder("sleep", "60").start();
        HexActivity a = Robolectric.buildActivity(HexActivity.class).setup().get();
        FileProgressDialog pd = new FileProgressDialog(a);
        pd.show();
        pd.updateProgress(longs(one.pid()), strings("one"), ints(1), ints(9), bools(1));
        // This call lists two before one, yet the row for one stays first; stopping row 0 must end
        // process one while two keeps running.
        pd.updateProgress(longs(two.pid(), one.pid()), strings("two", "one"), ints(1, 1), ints(9, 9), bools(2));
        assertEquals("one", ((TextView) rows(pd).get(0).findViewById(R.id.textView1)).getText().toString());
        rows(pd).get(0).findViewById(R.id.button2).performClick();
        boolean stopped = one.waitFor(10, java.util.concurrent.TimeUnit.SECONDS);
        boolean other = two.isAlive();
        // Both processes are destroyed before the assertion, so neither one outlives a failure.
        one.destroy();
        two.destroy();
        assertTrue(stopped && other);
    }

    @Test
    public void deviceBackWhileAFolderLoadsKeepsTheStorageList() throws Exception {
        new File(dir, "f").mkdir();
        HexActivity a = openFileManager();
        ListView l = list(a);
        tap(l, "external");
        // Back pressed before the folder's list arrives must keep the storage list and title, and
        // the folder must not show up when it loads late.
        a.onBackPressed(); // before the folder's list has come
        waitFor("list", l::isEnabled);
        assertEquals(Arrays.asList("internal", "external"), names(l));
        assertEquals("STORAGES", a.getActionBar().getTitle().toString());
    }

    // ---- helpers

    private HexActivity openFileManager() {
        // Opening always goes through the start screen (tag "2") and its button1, idling the
        // looper after the build and after the click so that the fragment change has run.
        HexActivity a = Robolectric.buildActivity(HexActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        a.getSupportFragmentManager().findFragmentByTag("2").getView().findViewById(R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        return a;
    }

    private static Fragment files(FragmentActivity a) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("1");
        // HexActivity holds the file manager under tag "1"; when that tag is absent, as in
        // FileActivity here, tag "8" is used instead.
        return f != null ? f : a.getSupportFragmentManager().findFragmentByTag("8");
    }

    private static ListView list(FragmentActivity a) {
        // Idling first lets pending fragment and adapter work run, so the view looked up is
        // current.
        ShadowLooper.idleMainLooper();
        return files(a).getView().findViewById(R.id.listView1);
    }

    private static View panel(FragmentActivity a, int id) {
        return files(a).getView().findViewById(id);
    }

    private static List<String> names(ListView l) {
        List<String> n = new ArrayList<>();
        // Names are read from the adapter's items, not from child views, so entries that are not
        // laid out still count.
        for (int i = 0; i < l.getAdapter().getCount(); i++) n.add(((FileHolder) l.getAdapter().getItem(i)).name);
        return n;
    }

    private static int position(ListView l, String name) {
        int p = names(l).indexOf(name);
        // A missing name fails the test, with the current list in the message.
        assertTrue(name + " in " + names(l), p >= 0);
        return p;
    }

    private static void tap(ListView l, String name) {
        int p = position(l, name);
        // The list's item click listener runs with a freshly built row and with the position used
        // as both position and id.
        l.performItemClick(l.getAdapter().getView(p, null, l), p, p);
    }

    private static void longPress(ListView l, String name) {
        int p = position(l, name);
        // The long-click listener is called directly with a freshly built row, and the looper is
        // then idled for the work it posts.
        l.getOnItemLongClickListener().onItemLongClick(l, l.getAdapter().getView(p, null, l), p, p);
        ShadowLooper.idleMainLooper();
    }

    private static void enter(ListView l, String name) {
        tap(l, name);
        // The list is disabled while a folder loads, so waiting until it is enabled again means
        // the new entries are in place.
        waitFor("list of " + name, l::isEnabled);
    }

    private static boolean checked(ListView l, int p) {
        CheckBox c = l.getAdapter().getView(p, null, l).findViewById(R.id.check);
        // An entry counts as checked only when its check box is also visible, so outside selection
        // mode every row reads as unchecked.
        return c.getVisibility() == View.VISIBLE && c.isChecked();
    }

    /**
     * Selects one entry, copies it and pastes it into "to"; it returns as soon as paste is
     * clicked, without waiting for the copy.
     */
    private static void startCopy(HexActivity a, ListView l, String name) {
        longPress(l, name);
        panel(a, R.id.imageButton1).performClick();
        enter(l, "to");
        panel(a, R.id.imageButton3).performClick();
    }

    private static void create(HexActivity a, int item, String name) {
        panel(a, R.id.imageButton6).performClick();
        MenuDialog menu = dialog(MenuDialog.class);
        // The menu's list is found by walking the window's views; item 0 creates a file and 1 a
        // folder.
        findList(menu.getWindow().getDecorView()).performItemClick(null, item, item);
        ShadowLooper.idleMainLooper();
        AlertDialog input = dialog(AlertDialog.class);
        ((EditText) shadowOf(input).getView()).setText(name);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void dialogItem(int item) {
        ShadowLooper.idleMainLooper();
        // Idling before and after makes sure the list dialog from the long press is up and that
        // the chosen action has run.
        dialog(AlertDialog.class).getListView().performItemClick(null, item, item);
        ShadowLooper.idleMainLooper();
    }

    private static ListView findList(View v) {
        // Depth-first search that returns the first ListView found, or null if there is none.
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    private static <T extends Dialog> T showing(Class<T> type) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the newest shown dialog backwards, so the latest matching one still showing
        // wins over older or dismissed ones.
        for (int i = shown.size() - 1; i >= 0; i--)
            if (type.isInstance(shown.get(i)) && shown.get(i).isShowing()) return type.cast(shown.get(i));
        return null;
    }

    private static <T extends Dialog> T dialog(Class<T> type) {
        // Waits, then looks the dialog up again, so the one returned is the dialog showing at that
        // moment.
        waitFor(type.getSimpleName(), () -> showing(type) != null);
        return showing(type);
    }

    private static void waitForInfo(String text) {
        // Matches only InfoDialogs that are still showing and whose warning_view text equals the
        // message exactly, line breaks included.
        waitFor("message " + text, () -> {
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d instanceof InfoDialog && d.isShowing()
                        && ((TextView) d.findViewById(R.id.warning_view)).getText().toString().equals(text)) return true;
            return false;
        });
    }

    private static AlertDialog question(String text) {
        waitFor("question " + text, () -> {
            AlertDialog q = showing(AlertDialog.class);
            // String.valueOf turns a null message into a string, which then never equals the text.
            return q != null && text.equals(String.valueOf(shadowOf(q).getMessage()));
        });
        return showing(AlertDialog.class);
    }

    private static int shownQuestions() {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing() && String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith("File exists")) n++;
        return n;
    }

    private static List<View> rows(FileProgressDialog pd) {
        // Each child of main_layout is one row; idling first lets rows added by updateProgress
        // appear.
        ShadowLooper.idleMainLooper();
        LinearLayout main = pd.findViewById(R.id.main_layout);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < main.getChildCount(); i++) rows.add(main.getChildAt(i));
        return rows;
    }

    private static boolean stable(File f) {
        // Blocks for 300 ms of real time; a file that grows in that span is not stable, and a
        // missing file reads as length 0 both times, which counts as stable.
        long s = f.length();
        try { Thread.sleep(300); } catch (InterruptedException e) { }
        return f.length() == s;
    }

    private String read(String name) {
        // Any read failure, a missing file included, gives the empty string, which no content
        // check expects.
        try { return new String(Files.readAllBytes(new File(dir, name).toPath())); }
        catch (Exception e) { return ""; }
    }

    private static void send(String msg) throws Exception {
        // The datagram is always 1024 bytes: the text is copied to the start and the rest stays
        // zero, so a message must fit in 1024 bytes.
        byte[] b = new byte[1024];
        byte[] m = msg.getBytes();
        System.arraycopy(m, 0, b, 0, m.length);
        try (DatagramSocket s = new DatagramSocket()) {
            // Sent to loopback from an ephemeral port; the socket is closed right after the send.
            s.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), 5010));
        }
    }

    // read off the kernel's socket tables: a probe bind could take the port from the listener
    private static boolean bound5010() {
        try {
            // In each table line the second column is the local address as hex IP:port, and 1392
            // is 5010 in hex; the header line never matches, and a missing table gives false.
            for (String t : new String[]{"/proc/net/udp", "/proc/net/udp6"})
                for (String line : Files.readAllLines(new File(t).toPath()))
                    if (line.trim().split("\\s+")[1].endsWith(":1392")) return true;
        } catch (Exception e) { }
        return false;
    }

    private static void waitFor(String what, BooleanSupplier done) {
        // Up to 1000 rounds, each advancing the main looper by 20 ms and then sleeping 20 ms of
        // real time for background work, so a wait gives up after about 20 seconds of sleep plus
        // the checks.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // frames too: rows get drawn
            if (done.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { }
        }
        // The message names what was awaited, so a timeout points at the step that failed.
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * Build the parallel ArrayLists that updateProgress takes; bools(n) gives n flags, all true.
     */
    private static ArrayList<Long> longs(long... v) { ArrayList<Long> l = new ArrayList<>(); for (long x : v) l.add(x); return l; }
    private static ArrayList<Integer> ints(int... v) { ArrayList<Integer> l = new ArrayList<>(); for (int x : v) l.add(x); return l; }
    private static ArrayList<String> strings(String... v) { return new ArrayList<>(Arrays.asList(v)); }
    private static ArrayList<Boolean> bools(int n) { ArrayList<Boolean> l = new ArrayList<>(); for (int i = 0; i < n; i++) l.add(true); return l; }
}
