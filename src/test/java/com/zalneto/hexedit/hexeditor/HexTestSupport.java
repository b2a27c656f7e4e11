package com.zalneto.hexedit.hexeditor;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalneto.hexedit.HexActivity;
import com.zalneto.hexedit.R;
import com.zalneto.hexedit.filemanager.FileHolder;
import com.zalneto.hexedit.hexviewer.HexDraw;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives HexActivity the way a person does: intents, menu items, dialogs and touches. */
class HexTestSupport {
    ActivityController<HexActivity> controller;
    HexActivity activity;

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (worker threads and the core run meanwhile). */
    static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static File file(File dir, String name, byte[] bytes) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    static byte[] disk(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    /** Starts a copy of /bin/sleep at f: a program that is running cannot be opened for writing, not even by root. */
    static Process running(File f) throws Exception {
        Files.copy(new File("/bin/sleep").toPath(), f.toPath());
        f.setExecutable(true);
        return new ProcessBuilder(f.getAbsolutePath(), "30").start();
    }

    /** The installer's part, then HexActivity started as a launcher would (intent may be null). */
    HexActivity start(Intent intent) {
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                new File("target/native").getAbsolutePath();
        controller = Robolectric.buildActivity(HexActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    static Intent view(File f) {
        return new Intent(Intent.ACTION_VIEW, Uri.fromFile(f));
    }

    /** Starts the app on a VIEW intent and waits until the tab shows the file. */
    HexActivity open(File f) {
        start(view(f));
        waitOpened(1);
        return activity;
    }

    /** A further file sent by another app while the editor runs. */
    void openMore(File f) {
        int n = tabs().getCount();
        controller.newIntent(view(f));
        waitOpened(n + 1);
    }

    HexFragmentMultitab hex() {
        return (HexFragmentMultitab) activity.getSupportFragmentManager().findFragmentByTag("0");
    }

    HexValsEdit vals() {
        return hex().getNowVals();
    }

    ListView tabs() {
        return hex().getView().findViewById(R.id.left_drawer);
    }

    void waitOpened(int count) {
        waitFor("tab " + count + " open", () -> tabs().getCount() == count && vals() != null
                && vals().isFileOpened() && hex().hexView.CONFIGURED && !vals().isReaderBusy());
        redraw();
    }

    /** Draws the current tab again once its worker is free (a draw meeting a busy worker is skipped). */
    void redraw() {
        waitFor("worker idle", () -> !vals().isReaderBusy());
        hex().showTab(vals());
        idle();
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** Waits until no blocking progress is shown and the tab's worker is idle. */
    void settle() {
        waitFor("progress to close", () -> {
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d instanceof ProgressDialog && d.isShowing()) return false;
            return vals() == null || !vals().isReaderBusy();
        });
    }

    static AlertDialog alert() {
        idle();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("an alert dialog is showing", d != null && d.isShowing());
        return d;
    }

    static void button(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    static void item(AlertDialog d, int index) {
        shadowOf(d).clickOnItem(index);
        idle();
    }

    /** Text of the latest InfoDialog (messages and errors). */
    static String info() {
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        TextView t = d == null ? null : d.findViewById(R.id.warning_view);
        return t == null || !d.isShowing() ? null : t.getText().toString();
    }

    /** Every text the hex view draws, in drawing order: cells, then addresses, then text rows. */
    static List<String> drawn(View v) {
        final List<String> out = new ArrayList<>();
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                out.add(text);
            }
        });
        return out;
    }

    List<String> cells() {
        HexDraw v = hex().hexView;
        return drawn(v).subList(0, v.get_w_col() * v.get_h_col());
    }

    List<String> addresses() {
        HexDraw v = hex().hexView;
        int n = v.get_w_col() * v.get_h_col();
        return drawn(v).subList(n, n + v.get_h_col());
    }

    List<String> textRows() {
        HexDraw v = hex().hexView;
        int n = v.get_w_col() * v.get_h_col() + v.get_h_col();
        return drawn(v).subList(n, n + v.get_h_col());
    }

    /** A point inside the hex cell with the given index on screen. */
    float[] cell(int index) {
        HexDraw v = hex().hexView;
        for (int y = 0; y < v.getHeight(); y++)
            for (int x = 0; x < v.getWidth(); x++)
                if (v.is_selected(x, y) == index) return new float[]{x + 1, y + 1};
        throw new AssertionError("no cell " + index);
    }

    private long downTime;

    void touch(int action, float[] p) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        MotionEvent e = MotionEvent.obtain(downTime, now, action, p[0], p[1], 0);
        hex().hexView.dispatchTouchEvent(e);
        e.recycle();
        idle();
    }

    void tap(int index) {
        float[] p = cell(index);
        touch(MotionEvent.ACTION_DOWN, p);
        touch(MotionEvent.ACTION_UP, p);
    }

    /** Opens the edit or search dialog and sets its value type and size (spinner positions) and text. */
    private AlertDialog value(int menuId, int type, int size, String text) {
        menu(menuId);
        AlertDialog d = alert();
        ((Spinner) d.findViewById(R.id.spinner1)).setSelection(type);
        idle();
        ((Spinner) d.findViewById(R.id.spinner2)).setSelection(size);
        idle();
        ((EditText) d.findViewById(R.id.textEdit1)).setText(text);
        return d;
    }

    /** Edit dialog: value type and size (spinner positions), text, insert box, then "Set value". */
    void edit(int type, int size, String text, boolean insert) {
        AlertDialog d = value(R.id.action_edit, type, size, text);
        ((CheckBox) d.findViewById(R.id.checkBox1)).setChecked(insert);
        button(d, AlertDialog.BUTTON_POSITIVE);
    }

    void edit(int type, String text, boolean insert) {
        edit(type, 0, text, insert);
    }

    /** "Set selection" dialog with hex addresses. */
    void select(String from, String to) {
        menu(R.id.action_set_selection);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editText1)).setText(from);
        ((EditText) d.findViewById(R.id.editText2)).setText(to);
        d.findViewById(R.id.button1).performClick();
        idle();
    }

    /** A menu item that offers a list (cut, paste), then the list item. */
    void choose(int menuId, int index) {
        menu(menuId);
        item(alert(), index);
    }

    /** Search dialog: type and size (spinner positions), text, check boxes, then "Find" or "Find next". */
    void find(int type, int size, String text, boolean inSelection, boolean backward, boolean next) {
        AlertDialog d = value(R.id.action_search, type, size, text);
        ((CheckBox) d.findViewById(R.id.checkBox1)).setChecked(inSelection);
        ((CheckBox) d.findViewById(R.id.checkBox2)).setChecked(backward);
        button(d, next ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE);
    }

    void save() {
        menu(R.id.action_save);
        button(alert(), AlertDialog.BUTTON_POSITIVE);
        settle();
    }

    /** Opens a file as a person does: start screen, file manager, storage "internal", folders, file. */
    void pick(File f) {
        View start = activity.getSupportFragmentManager().findFragmentByTag("2").getView();
        if (start.isShown()) start.findViewById(R.id.button1).performClick();
        else hex().getView().findViewById(R.id.drawer_button).performClick();
        idle();
        ListView list = activity.getSupportFragmentManager().findFragmentByTag("1").getView().findViewById(R.id.listView1);
        List<String> names = new ArrayList<>();
        names.add("internal");
        for (String s : f.getAbsolutePath().split("/"))
            if (!s.isEmpty()) names.add(s);
        for (String name : names) {
            final int[] pos = {-1};
            waitFor("row " + name, () -> {
                pos[0] = -1;
                for (int i = 0; list.isEnabled() && i < list.getAdapter().getCount(); i++)
                    if (((FileHolder) list.getAdapter().getItem(i)).name.equals(name)) pos[0] = i;
                return pos[0] >= 0;
            });
            list.performItemClick(null, pos[0], 0);
            idle();
        }
    }
}
