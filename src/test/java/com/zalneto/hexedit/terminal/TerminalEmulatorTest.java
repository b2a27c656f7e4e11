/*
 * Runs the real terminal activity under Robolectric with native graphics against a live local
 * shell. open() builds the activity, then takes the shared session from a static field and the
 * TerminalView from the content frame. It waits until the shell's prompt is drawn. Tests type
 * through the view's input connection and an Enter key event, then poll the drawn rows with await
 * until the expected output shows. tearDown presses Back on any activity still open, which ends
 * its shell, and the last test drives sessions directly without any activity.
 */
package com.zalneto.hexedit.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.zalneto.hexedit.HexStaticVals;
import com.zalneto.hexedit.R;
import com.zalneto.hexedit.TerminalEmulatorActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TerminalEmulatorTest {
    /**
     * Gives the ls step a folder of known content; it is deleted after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private TerminalEmulatorActivity activity;
    private TerminalSession session;
    private TerminalView tview;

    @After
    public void tearDown() {
        // The theme is a static value that the help test sets to 1, so it is reset here before the
        // next test runs.
        HexStaticVals.theme = -1;
        // Skipped when the test has already finished the activity, as the Back and exit tests do.
        if (activity != null && !activity.isFinishing()) activity.onBackPressed();
    }

    private void open() throws Exception {
        activity = Robolectric.buildActivity(TerminalEmulatorActivity.class).setup().get();
        // The session lives in a static field, so it is read with a null instance; setAccessible
        // lets the test read it whatever its access.
        Field f = TerminalEmulatorActivity.class.getDeclaredField("tsession");
        f.setAccessible(true);
        session = (TerminalSession) f.get(null);
        tview = (TerminalView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // connected, the screen sized by the view's redraw, the keyboard asked for, the prompt shown
        await(() -> session.termclient.WAS_STARTED && session.tdata.getDisplayHeight() > 0 && tview.hasFocus()
                && screen().matches("(?ms).*^[#$]$.*"));
    }

    /**
     * Rows joined by newlines let (?m) patterns anchor ^ and $ to single rows.
     */
    private String screen() {
        return String.join("\n", Screens.rows(session.tdata));
    }

    private void type(String line) {
        // commitText sends the text without a newline; the Enter key event is what makes the shell
        // run the line.
        tview.onCreateInputConnection(new EditorInfo()).commitText(line, 1);
        tview.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Runs the main looper (the view's 40 ms redraw) until the condition holds, 10 s at most. */
    private static void await(BooleanSupplier cond) throws InterruptedException {
        // Each round advances the main looper 40 ms and sleeps 25 ms of real time, so the shell's
        // output can arrive between redraws. 400 rounds give 10 s of real sleep at least.
        for (int i = 0; i < 400 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            Thread.sleep(25);
        }
        // Checked once more so a timeout fails with an assertion.
        assertTrue(cond.getAsBoolean());
    }

    @Test
    public void opensALocalShell() throws Exception {
        open();
        assertEquals("Terminal emulator", activity.getTitle().toString());
    }

    @Test
    public void typedCommandsShowTheirOutput() throws Exception {
        new File(tmp.newFolder("box"), "alpha.txt").createNewFile();
        open();
        // a hardware Ctrl pressed alone sends nothing
        tview.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CTRL_LEFT, 0, KeyEvent.META_CTRL_ON));
        type("echo $((6*7))");
        // Rows are trimmed, so only an output row equal to "42" matches; the command row "echo
        // $((6*7))" does not.
        await(() -> Arrays.asList(Screens.rows(session.tdata)).contains("42"));
        type("ls " + tmp.getRoot() + "/box");
        await(() -> Arrays.asList(Screens.rows(session.tdata)).contains("alpha.txt"));
        // the pty has the screen's rows and columns
        type("stty size");
        // Same order as stty's output: rows, then columns, for example "24 80".
        String size = session.tdata.getDisplayHeight() + " " + session.tdata.getDisplayWidth();
        await(() -> Arrays.asList(Screens.rows(session.tdata)).contains(size));
        // the cursor position report reaches the program as ESC [ row ; column R (the pty echoes ESC as ^[)
        type("printf '\\033[6n'; read pos");
        // Matches the echoed reply, for example ^[[3;1R.
        await(() -> screen().matches("(?ms).*\\^\\[\\[\\d+;\\d+R.*"));
        // The bare Enter ends the pending read and returns to the prompt.
        type("");
        // a line longer than one write of the client goes out whole, before Enter
        tview.onCreateInputConnection(new EditorInfo()).commitText("echo " + "y".repeat(1100) + "Z", 1);
        await(() -> String.join("", Screens.rows(session.tdata)).contains("yZ"));
    }

    @Test
    public void aViewLowerThanOneLineDoesNotHang() throws Exception {
        open();
        // Measures the view 2 px high, on its own daemon thread so a hang cannot block the test
        // run. The join waits 5 s, then the thread must have ended.
        Thread measure = new Thread(() -> tview.measure(MeasureSpec.makeMeasureSpec(tview.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(2, MeasureSpec.EXACTLY)));
        measure.setDaemon(true);
        measure.start();
        measure.join(5000);
        assertFalse(measure.isAlive());
    }

    @Test
    public void helpFromTheMenuShowsTheTerminalHelp() throws Exception {
        HexStaticVals.theme = 1; // the dark theme tints the first menu item's icon
        open();
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_help)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewGroup content = dialog.findViewById(android.R.id.content);
        // The help text is the first child of the first child of the dialog's content frame.
        TextView text = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(activity.getString(R.string.help_term), text.getText().toString());
    }

    @Test
    public void backClosesTheSessionAndEndsTheShell() throws Exception {
        open();
        type("echo pid=$$");
        Pattern pid = Pattern.compile("(?m)^pid=(\\d+)$");
        await(() -> pid.matcher(screen()).find());
        Matcher m = pid.matcher(screen());
        m.find();
        // /proc/<pid> exists on Linux while the shell process lives.
        File proc = new File("/proc/" + m.group(1));
        assertTrue(proc.exists());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Back disconnects at once, but the shell process ends later, hence the wait below.
        assertFalse(session.termclient.WAS_STARTED);
        await(() -> !proc.exists());
    }

    @Test
    public void theShellsExitDisconnectsAndFinishes() throws Exception {
        open();
        type("exit");
        // The shell's exit alone makes the activity finish, with no call from the test.
        await(() -> activity.isFinishing());
        assertFalse(session.termclient.WAS_STARTED);
    }

    @Test
    public void aShellThatCannotStartDisconnectsAndClosesCleanly() throws Exception {
        // A session with no activity or view, driven through its listener only.
        TerminalSession s = new TerminalSession();
        final CountDownLatch gone = new CountDownLatch(1);
        s.setSessionListener(new TerminalSession.SessionListener() {
            @Override public void onTitleChanged() {}
            @Override public void onConnect() {}
            @Override public void onDisconnect() { gone.countDown(); }
        });
        TerminalLocalClient client = new TerminalLocalClient(s);
        // A shell path that does not exist makes the start fail, which must still reach
        // onDisconnect.
        client.setInitCommand("/nonexistent/sh");
        s.setClient(client);
        s.connect();
        assertTrue(gone.await(10, TimeUnit.SECONDS));
        // Closing after a failed start must not throw.
        s.close_connection();

        // a client that never connected (Back after a failed start)
        TerminalSession never = new TerminalSession();
        never.setClient(new TerminalLocalClient(never));
        // Closing a client that never connected must not throw either.
        never.close_connection();
    }
}
