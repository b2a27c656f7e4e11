package com.zalneto.hexedit.macro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.zalneto.hexedit.HexActivity;
import com.zalneto.hexedit.MacroActivity;
import com.zalneto.hexedit.R;
import com.zalneto.hexedit.filemanager.FileHolder;
import com.zalneto.hexedit.hexeditor.HexFragmentMultitab;
import com.zalneto.hexedit.hexeditor.HexValsEdit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Steps the macro tests share: a hex tab on a test file, the tool panel, dialogs and lists. */
final class MacroTestScreens {
    private MacroTestScreens() {}

    /** Polls cond, idling the main looper, for at most 10 s. */
    static void waitFor(String what, BooleanSupplier cond) {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (cond.getAsBoolean()) return;
            try { Thread.sleep(25); } catch (InterruptedException e) { }
        }
        fail("timed out: " + what);
    }

    /** HexActivity with a tab open on dir/data.bin holding content, opened as a VIEW intent. */
    static HexActivity openHex(File dir, String content) throws Exception {
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        File f = new File(dir, "data.bin");
        Files.write(f.toPath(), content.getBytes());
        final HexActivity a = Robolectric.buildActivity(HexActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(f))).setup().get();
        waitFor("tab open", () -> vals(a) != null && vals(a).FILE_SIZE == content.length());
        return a;
    }

    static HexValsEdit vals(HexActivity a) {
        return ((HexFragmentMultitab) a.getSupportFragmentManager().findFragmentByTag("0")).getNowVals();
    }

    /** The open file's bytes as the editor sees them (pending edits included). */
    static String bytes(HexActivity a, int n) {
        byte[] b = new byte[n];
        return new String(b, 0, Math.max(vals(a).read2(b, 0, n), 0));
    }

    /** Taps item of the hex screen's tool panel (4 "Macro editor", 5 "Macro actions"). */
    static void tool(HexActivity a, int item) {
        shadowOf(a).clickMenuItem(R.id.action_tool_panel);
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    /** The MacroActivity that a last asked for, built and resumed. */
    static ActivityController<MacroActivity> started(HexActivity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        ActivityController<MacroActivity> c = Robolectric.buildActivity(MacroActivity.class, i).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    /** Writes an action script into the folder "Macro actions" lists. */
    static void action(HexActivity a, String name, String script) throws Exception {
        File f = new File(a.getExternalFilesDir(null), "scr/actions/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), script.getBytes());
    }

    /** Macro actions → name → Run, then waits until its "Execute..." progress is gone. */
    static void run(HexActivity a, String name) {
        tool(a, 5);
        pick(menu(), name);
        pick(menu(), "Run");
        waitFor("run end", () -> !progressUp());
    }

    static boolean progressUp() {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof ProgressDialog && d.isShowing()) return true;
        return false;
    }

    /** The latest alert dialog once it shows with this title. */
    static AlertDialog alert(String title) {
        waitFor("dialog " + title, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    static EditText edit(Dialog d) {
        return find(d.getWindow().getDecorView(), EditText.class);
    }

    /** The list of the latest dialog (a MenuDialog). */
    static ListView menu() {
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
    }

    static String row(ListView l, int i) {
        Object o = l.getAdapter().getItem(i);
        return o instanceof FileHolder ? ((FileHolder) o).name : String.valueOf(o);
    }

    static String rows(ListView l) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < l.getAdapter().getCount(); i++) s.append(i > 0 ? " " : "").append(row(l, i));
        return s.toString();
    }

    /** Taps the row named row in a menu or file list. */
    static void pick(ListView l, String row) {
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            if (row.equals(row(l, i))) {
                l.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        fail("no row " + row + " in " + rows(l));
    }
}
