/*
 * These tests follow the ad and consent flow across fresh app starts. It covers the consent dialog
 * at first start, the banner on the hex screen and the fullscreen "AD" dialog before Settings. It
 * also covers the buy dialog, which the test environment refuses, and paid mode, which skips all
 * of these. Paid is set through a static switch that @After turns back off. Dialog counts come
 * from Ui.shownCount, which counts every dialog shown so far in the test.
 */
package com.zalneto.hexedit.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.zalneto.hexedit.HexActivity;
import com.zalneto.hexedit.R;
import com.zalneto.hexedit.SettingsActivity;
import com.zalneto.hexedit.dialogs.DialogConsent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import billing.Paid;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private static final String CONSENT = "Data usage";
    private static final String BUY = "Remove AD license";

    @After
    public void unpaid() {
        // Resets the paid switch, so the next test starts unpaid.
        Paid.set(false);
    }

    @Test
    public void consentIsAskedAtStartThenTheBannerShowsOnTheHexScreenOnly() throws Exception {
        ActivityController<HexActivity> c = Ui.newProcess();
        HexActivity hex = c.get();
        ViewGroup ad = hex.findViewById(R.id.adLayout);
        // No banner is added before the consent question is answered.
        assertEquals(0, ad.getChildCount());
        Ui.click(Ui.dialog(CONSENT), DialogInterface.BUTTON_POSITIVE);
        assertTrue(DialogConsent.getConsent(hex));
        View banner = ad.getChildAt(0);
        // The banner exists but stays hidden on the start screen.
        assertEquals(View.GONE, banner.getVisibility());
        openFile(c);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Tapping the open tab's drawer button hides the banner again.
        hex.getSupportFragmentManager().findFragmentByTag("0").getView().findViewById(R.id.drawer_button).performClick();
        Ui.idle();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void consentAnsweredBeforeIsNotAskedAgainAndAdsStillLoad() {
        ActivityController<HexActivity> c = Ui.newProcess();
        Ui.click(Ui.dialog(CONSENT), DialogInterface.BUTTON_NEGATIVE);
        c.pause().stop().destroy();
        HexActivity next = Ui.newProcess().get();
        // Counted across both starts, so 1 means the second start did not ask.
        assertEquals(1, Ui.shownCount(CONSENT));
        assertFalse(DialogConsent.getConsent(next));
        // The banner is still added even though consent was declined.
        assertEquals(1, ((ViewGroup) next.findViewById(R.id.adLayout)).getChildCount());
    }

    @Test
    public void settingsWithATabOpenComeAfterOneFullscreenAd() throws Exception {
        ActivityController<HexActivity> c = Ui.newProcess();
        HexActivity hex = c.get();
        Ui.click(Ui.dialog(CONSENT), DialogInterface.BUTTON_POSITIVE);
        openFile(c);
        Ui.clickMenu(hex, R.id.action_settings);
        // The first tap shows the fullscreen ad instead of starting Settings.
        assertNull(Ui.started(hex, SettingsActivity.class));
        Ui.click(Ui.dialog("AD"), DialogInterface.BUTTON_POSITIVE); // Close
        assertNotNull(Ui.started(hex, SettingsActivity.class));
        Ui.clickMenu(hex, R.id.action_settings); // one ad a launch
        // The second tap shows no further ad and starts Settings directly.
        assertEquals(1, Ui.shownCount("AD"));
        assertNotNull(Ui.started(hex, SettingsActivity.class));
    }

    @Test
    public void buyFromTheMenuListsBothProductsAndIsRefusedSoBuyAndAdsStay() {
        HexActivity hex = Ui.newProcess().get();
        Ui.click(Ui.dialog(CONSENT), DialogInterface.BUTTON_POSITIVE);
        // Goes from the start screen to the file list, whose options menu holds Buy.
        Ui.startScreenButton(hex, R.id.button1);
        Ui.clickMenu(hex, R.id.action_buy);
        AlertDialog buy = Ui.dialog(BUY);
        // Both product ids are listed, in this order.
        assertArrayEquals(new CharSequence[]{"hexedit_unlock_1month", "hexedit_unlock"}, shadowOf(buy).getItems());
        shadowOf(buy).clickOnItem(1);
        Ui.idle();
        // Picking a product only yields this toast here.
        assertEquals("Purchase is not available", ShadowToast.getTextOfLatestToast());
        assertTrue(Ui.menu(hex).findItem(R.id.action_buy).isVisible());
        assertEquals(1, ((ViewGroup) hex.findViewById(R.id.adLayout)).getChildCount());
    }

    @Test
    public void buyFromTheConsentDialogIsRefusedAndTheChoiceStaysOpen() {
        HexActivity hex = Ui.newProcess().get();
        AlertDialog consent = Ui.dialog(CONSENT);
        Ui.click(consent, DialogInterface.BUTTON_NEUTRAL); // Remove ads
        AlertDialog buy = Ui.dialog(BUY);
        assertEquals(2, shadowOf(buy).getItems().length);
        shadowOf(buy).clickOnItem(0);
        Ui.idle();
        // A refused purchase leaves the consent dialog open, so the user still has to choose.
        assertTrue(consent.isShowing());
        Ui.click(consent, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, ((ViewGroup) hex.findViewById(R.id.adLayout)).getChildCount());
    }

    @Test
    public void paidAppAsksNoConsentShowsNoAdsAndHidesBuy() throws Exception {
        // Set before the start so that startup already sees the app as paid.
        Paid.set(true);
        ActivityController<HexActivity> c = Ui.newProcess();
        HexActivity hex = c.get();
        assertEquals(0, Ui.shownCount(CONSENT));
        Ui.startScreenButton(hex, R.id.button1);
        assertFalse(Ui.menu(hex).findItem(R.id.action_buy).isVisible());
        openFile(c);
        assertEquals(0, ((ViewGroup) hex.findViewById(R.id.adLayout)).getChildCount());
        Ui.clickMenu(hex, R.id.action_settings);
        assertNotNull(Ui.started(hex, SettingsActivity.class));
        assertEquals(0, Ui.shownCount("AD"));
    }

    /** A file sent by another app opens in a tab: the hex screen. */
    private static void openFile(ActivityController<HexActivity> c) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "data.bin");
        // 64 zero bytes, enough for the hex tab to open.
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(new byte[64]); }
        // Delivers the VIEW intent to the running activity, as another app sending the file would.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
        Ui.idle();
    }
}
