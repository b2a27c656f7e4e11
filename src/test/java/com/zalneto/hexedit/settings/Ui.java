package com.zalneto.hexedit.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalneto.hexedit.HexActivity;
import com.zalneto.hexedit.HexStaticVals;
import com.zalneto.hexedit.R;
import com.zalneto.hexedit.SettingsActivity;
import com.zalneto.hexedit.filemanager.FileHolder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** Steps through the app's screens shared by the settings, help, dialog and ad tests. */
final class Ui {
    /** A new process: the installer's part and the per-process theme, then the launcher activity. */
    static ActivityController<HexActivity> newProcess() {
        HexStaticVals.theme = -1;
        return start();
    }

    /** The launcher activity started again in the same process, as after leaving it with Back. */
    static ActivityController<HexActivity> start() {
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        ActivityController<HexActivity> c = Robolectric.buildActivity(HexActivity.class).setup();
        idle();
        return c;
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    static void startScreenButton(HexActivity a, int id) {
        a.getSupportFragmentManager().findFragmentByTag("2").getView().findViewById(id).performClick();
        idle();
    }

    /** The options menu as the activity builds it for the screen it shows. */
    static Menu menu(HexActivity a) {
        Menu m = new RoboMenu(a);
        a.onCreateOptionsMenu(m);
        return m;
    }

    static void clickMenu(HexActivity a, int id) {
        a.onOptionsItemSelected(menu(a).findItem(id));
        idle();
    }

    /** Settings from the start-screen button. */
    static ActivityController<SettingsActivity> openSettings(HexActivity a) {
        startScreenButton(a, R.id.button2);
        Intent i = started(a, SettingsActivity.class);
        if (i == null) throw new AssertionError("Settings not started");
        return Robolectric.buildActivity(SettingsActivity.class, i).setup();
    }

    /** The next activity a started of this class (others, like the permission request, are passed over), or null. */
    static Intent started(Activity a, Class<?> cls) {
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        return null;
    }

    /** Taps the preference's row in the settings list. */
    static void clickPref(PreferenceActivity s, String key) {
        ListView list = s.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** Taps a list preference and picks an entry in its dialog. */
    static void choose(PreferenceActivity s, String key, int entry) {
        clickPref(s, key);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        idle();
    }

    /** The showing AlertDialog with this title or message, or null. */
    static AlertDialog dialog(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && says(d, text)) return (AlertDialog) d;
        return null;
    }

    /** How many dialogs with this title or message were shown in the test so far. */
    static int shownCount(String text) {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (says(d, text)) n++;
        return n;
    }

    private static boolean says(Dialog d, String text) {
        return d instanceof AlertDialog && (text.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))
                || text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())));
    }

    static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        idle();
    }

    /** The first TextView under root whose text contains part, or null. */
    static TextView findText(View root, String part) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(part)) return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) root).getChildAt(i), part);
                if (t != null) return t;
            }
        return null;
    }

    /** Row names of a file list once a row of this name is there (bounded wait for the listing worker). */
    static String rows(ListView list, String name) throws InterruptedException {
        for (int k = 0; k < 300 && !names(list).contains(" " + name + " "); k++) {
            idle();
            Thread.sleep(10);
        }
        return names(list).trim();
    }

    static void tapRow(ListView list, String name) throws InterruptedException {
        rows(list, name);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((FileHolder) list.getAdapter().getItem(i)).name.equals(name)) {
                list.performItemClick(null, i, i);
                return;
            }
        throw new AssertionError("no row " + name);
    }

    private static String names(ListView list) {
        StringBuilder names = new StringBuilder(" ");
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.append(((FileHolder) list.getAdapter().getItem(i)).name).append(' ');
        return names.toString();
    }
}
