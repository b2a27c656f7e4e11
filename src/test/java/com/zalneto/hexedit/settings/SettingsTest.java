/*
 * These tests drive SettingsActivity through its list rows and dialogs. They check that each
 * change lands in the "settings" SharedPreferences under the key its reader uses, which differs
 * from the preference's own key. They also check that the change takes effect where it is read:
 * file list sorting and hidden files after the hex screen resumes, and theme and screen lock on
 * the next start in the same process. Consent is shared between the consent dialog and the privacy
 * switch. Pausing Settings is what makes the stored values visible to these reads.
 */
package com.zalneto.hexedit.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.SwitchPreference;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.zalneto.hexedit.HexActivity;
import com.zalneto.hexedit.R;
import com.zalneto.hexedit.SettingsActivity;
import com.zalneto.hexedit.dialogs.DialogConsent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Each checkbox is tapped once, which flips it from its default.
     */
    private static final String[] CHECKS = {"checkHideNonAccessableStorages", "checkShowHiddenFiles", "checkShowFullName",
            "checkRememberPath", "checkSyntaxHigh", "checkAutoSpaces", "checkDontLockScreen"};

    @Test
    public void everyPreferenceIsShownAndStoredUnderTheKeyItsReaderUses() {
        HexActivity hex = Ui.newProcess().get();
        ActivityController<SettingsActivity> c = Ui.openSettings(hex);
        SettingsActivity s = c.get();
        // The lists show their value as soon as the screen opens.
        assertEquals("Dark", String.valueOf(s.findPreference("listTheme").getSummary()));
        assertEquals("Medium", String.valueOf(s.findPreference("listFilesTextSize").getSummary()));
        for (String key : CHECKS) Ui.clickPref(s, key);
        // Each number is an index in the list dialog, and that same index is what gets stored.
        Ui.choose(s, "listWhenCopy", 3);
        Ui.choose(s, "listTheme", 0);
        Ui.choose(s, "listHelpLang", 1);
        Ui.choose(s, "listSortingType", 1);
        Ui.choose(s, "listSortingMode", 2);
        Ui.choose(s, "listFilesTextSize", 2);
        assertEquals("Light", String.valueOf(s.findPreference("listTheme").getSummary()));
        c.pause();

        // The stored keys differ from the preference keys above.
        SharedPreferences p = hex.getSharedPreferences("settings", 0);
        assertEquals(3, p.getInt("when_copy", -1));
        assertEquals(0, p.getInt("theme", -1));
        assertEquals(1, p.getInt("lang", -1));
        assertEquals(1, p.getInt("sort1", -1));
        assertEquals(2, p.getInt("sort2", -1));
        assertEquals(2, p.getInt("files_text_size", -1));
        // Each boolean is read with the opposite of its expected value as default, so a key that
        // was never stored fails.
        assertFalse(p.getBoolean("hide_non_accessable", true));
        assertTrue(p.getBoolean("hidden_files", false));
        assertTrue(p.getBoolean("show_full_name", false));
        assertFalse(p.getBoolean("remember_path", true));
        assertFalse(p.getBoolean("syntaxcolor", true));
        assertFalse(p.getBoolean("autospace", true));
        assertFalse(p.getBoolean("lockscreen", true));
    }

    @Test
    public void changedSettingsTakeEffectWhereTheyAreRead() throws Exception {
        File ext = Environment.getExternalStorageDirectory();
        // The sizes are 1, 100 and 10 bytes, so sorting by size orders them b.bin, .h, a.bin; .h
        // is hidden by its dot.
        write(new File(ext, "a.bin"), 1);
        write(new File(ext, "b.bin"), 100);
        write(new File(ext, ".h"), 10);
        ActivityController<HexActivity> first = Ui.newProcess();
        assertFalse(light(first.get()));
        // Before any change the theme is dark and the screen is kept on.
        assertTrue(keepScreenOn(first.get()));
        Ui.startScreenButton(first.get(), R.id.button1);
        ListView list = first.get().getSupportFragmentManager().findFragmentByTag("1").getView().findViewById(R.id.listView1);
        Ui.tapRow(list, "external");
        // With the default order and hidden files off, a.bin comes before b.bin and .h is not
        // listed between them.
        assertTrue(Ui.rows(list, "b.bin").endsWith("a.bin b.bin"));
        ActivityController<SettingsActivity> c = Ui.openSettings(first.get());
        Ui.choose(c.get(), "listTheme", 0);
        Ui.clickPref(c.get(), "checkDontLockScreen");
        Ui.choose(c.get(), "listSortingMode", 1);
        Ui.choose(c.get(), "listSortingType", 1);
        Ui.clickPref(c.get(), "checkShowHiddenFiles");
        c.pause().stop().destroy();
        // Back from Settings, the open file list is sorted by size, descending, with hidden files.
        first.pause().resume();
        String rows = Ui.rows(list, ".h");
        // The list is now ordered by size, descending (100, 10, 1 bytes), and includes the hidden
        // .h.
        assertTrue(rows, rows.endsWith("b.bin .h a.bin"));
        first.pause().stop().destroy();

        // Started again in the same process.
        HexActivity next = Ui.start().get();
        assertTrue(light(next));
        // The light theme and the flipped screen lock now apply.
        assertFalse(keepScreenOn(next));
    }

    @Test
    public void privacySwitchShowsAndStoresTheConsent() {
        HexActivity hex = Ui.newProcess().get();
        Ui.click(Ui.dialog("Data usage"), DialogInterface.BUTTON_POSITIVE);
        ActivityController<SettingsActivity> c = Ui.openSettings(hex);
        // The switch shows the consent already given in the dialog.
        assertTrue(((SwitchPreference) c.get().findPreference("switchDataUsage")).isChecked());
        Ui.clickPref(c.get(), "switchDataUsage");
        // Pausing stores the switched-off consent.
        c.pause();
        assertFalse(DialogConsent.getConsent(hex));
    }

    @Test
    public void privacyTextLinksTheAdNetworkAndOurPolicy() {
        ActivityController<SettingsActivity> c = Ui.openSettings(Ui.newProcess().get());
        Ui.clickPref(c.get(), "preferenceOurPrivacy");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The privacy text is the TextView that mentions the ad network by name.
        TextView text = Ui.findText(shadowOf(d).getView(), "AdMob");
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        // The spans come in text order: the ad network's policy first, then the app's own.
        assertEquals("https://policies.google.com/privacy", links[0].getURL());
        assertEquals("https://privacy-policy.example/", links[1].getURL());
        // Without LinkMovementMethod the URL spans could not be tapped.
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
    }

    private static boolean light(HexActivity a) {
        TypedValue v = new TypedValue();
        // The theme counts as light only if it defines isLightTheme with a nonzero value.
        return a.getTheme().resolveAttribute(android.R.attr.isLightTheme, v, true) && v.data != 0;
    }

    private static boolean keepScreenOn(HexActivity a) {
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static void write(File f, int size) throws Exception {
        // Writes size zero bytes; only the length matters for the sort.
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(new byte[size]); }
    }
}
