/*
 * These tests open Help from the file list's menu and look at the WebView it shows. They check
 * that the four help pages are copied from raw resources into the help folder under external
 * files, and that the right language page is loaded. The language comes from the listHelpLang
 * setting or, when it is unset, from the device locale. They also check that links between the
 * pages load in the same WebView.
 */
package com.zalneto.hexedit.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.zalneto.hexedit.HelpActivity;
import com.zalneto.hexedit.HexActivity;
import com.zalneto.hexedit.R;
import com.zalneto.hexedit.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    @Test
    public void helpFromTheMenuShowsTheEnglishPageAndKeepsLinksInside() throws Exception {
        WebView web = openHelp(Ui.newProcess().get());
        File dir = new File(web.getContext().getExternalFilesDir(null), "help");
        assertEquals("file:///" + new File(dir, "english_help.html").getAbsolutePath(), shadowOf(web).getLastLoadedUrl());
        int[] raws = {R.raw.english_help, R.raw.russian_help, R.raw.english_help_macro, R.raw.russian_help_macro};
        String[] names = {"english_help", "russian_help", "english_help_macro", "russian_help_macro"};
        for (int i = 0; i < raws.length; i++) {
            try (InputStream in = web.getResources().openRawResource(raws[i])) {
                // Each copy matches its raw resource byte for byte.
                assertArrayEquals(in.readAllBytes(), Files.readAllBytes(new File(dir, names[i] + ".html").toPath()));
            }
        }
        // The English page links the macro page by a relative name, which resolves inside the same
        // help folder.
        assertTrue(new String(Files.readAllBytes(new File(dir, "english_help.html").toPath())).contains("href=\"english_help_macro.html\""));
        String macro = "file:///" + new File(dir, "english_help_macro.html").getAbsolutePath();
        // The client handles the link itself and loads it into the same WebView, as the next
        // assertion shows.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, macro));
        assertEquals(macro, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void helpLanguageSetToRussianShowsTheRussianPage() {
        HexActivity hex = Ui.newProcess().get();
        ActivityController<SettingsActivity> c = Ui.openSettings(hex);
        // Entry 1 of the language list gives the Russian page.
        Ui.choose(c.get(), "listHelpLang", 1);
        // Pausing Settings stores the choice before Help reads it.
        c.pause();
        assertTrue(shadowOf(openHelp(hex)).getLastLoadedUrl().endsWith("/help/russian_help.html"));
    }

    @Test
    @Config(qualifiers = "ru")
    public void withoutTheSettingARussianDeviceGetsTheRussianPage() {
        assertTrue(shadowOf(openHelp(Ui.newProcess().get())).getLastLoadedUrl().endsWith("/help/russian_help.html"));
    }

    /** Help from the file list's menu. */
    private static WebView openHelp(HexActivity hex) {
        Ui.startScreenButton(hex, R.id.button1);
        Ui.clickMenu(hex, R.id.action_help);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, Ui.started(hex, HelpActivity.class)).setup().get();
        // The WebView is the content view's first child.
        return (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
    }
}
