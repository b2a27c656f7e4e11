/*
 * These tests cover the About dialog and the "Rate the app" prompt across fresh starts. A declined
 * or accepted prompt must never come back, while "Later" brings it back on the next start.
 */
package com.zalneto.hexedit.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.zalneto.hexedit.HexActivity;
import com.zalneto.hexedit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private static final String RATE = "Rate the app";

    @Test
    public void aboutFromTheMenuShowsTheNameAndVersion() throws Exception {
        HexActivity hex = Ui.newProcess().get();
        Ui.startScreenButton(hex, R.id.button1);
        Ui.clickMenu(hex, R.id.action_about);
        AlertDialog about = Ui.dialog("HexEdit");
        String version = hex.getPackageManager().getPackageInfo(hex.getPackageName(), 0).versionName;
        assertNotNull(version);
        // The message is exactly "Version " followed by the package's versionName.
        assertEquals("Version " + version, shadowOf(about).getMessage().toString());
    }

    @Test
    public void rateIsAskedAtEachFreshStartUntilDeclined() {
        ActivityController<HexActivity> c = Ui.newProcess();
        // "Later" leaves the prompt due at the next fresh start.
        Ui.click(Ui.dialog(RATE), DialogInterface.BUTTON_NEUTRAL); // Later
        c.pause().stop().destroy();
        c = Ui.newProcess();
        Ui.click(Ui.dialog(RATE), DialogInterface.BUTTON_NEGATIVE); // No, thanks
        c.pause().stop().destroy();
        Ui.newProcess();
        // Only the first two starts asked: after "No, thanks" the third start did not.
        assertEquals(2, Ui.shownCount(RATE));
    }

    @Test
    public void rateOpensTheStorePageAndIsNotAskedAgain() {
        ActivityController<HexActivity> c = Ui.newProcess();
        Ui.click(Ui.dialog(RATE), DialogInterface.BUTTON_POSITIVE);
        Intent store;
        while (!Intent.ACTION_VIEW.equals((store = shadowOf(c.get()).getNextStartedActivity()).getAction())) ;
        assertEquals("market://details?id=com.zalneto.hexedit", store.getDataString());
        c.pause().stop().destroy();
        Ui.newProcess();
        // Still only the first start's prompt after accepting.
        assertEquals(1, Ui.shownCount(RATE));
    }
}
