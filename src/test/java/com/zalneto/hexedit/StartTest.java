/*
 * Robolectric tests of how HexActivity starts. After setup and draining the main looper, the
 * fragment tagged "2" must be visible with its open button shown, and the one tagged "0" must be
 * hidden. When write-storage permission is granted before the build, the activity must also create
 * the charsets and scr folders under its external files folder.
 */
package com.zalneto.hexedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsToTheStartScreen() {
        ActivityController<HexActivity> controller = Robolectric.buildActivity(HexActivity.class).setup();
        HexActivity activity = controller.get();
        // Fragment transactions and work posted to the main thread run only when its looper is
        // idled, so the fragment lookups below depend on this step.
        ShadowLooper.idleMainLooper();
        Fragment start = activity.getSupportFragmentManager().findFragmentByTag("2");
        assertTrue(start.isVisible());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("0").isHidden());
        Button open = start.getView().findViewById(R.id.button1);
        assertEquals(View.VISIBLE, open.getVisibility());
        assertEquals(activity.getString(R.string.app_name), activity.getActionBar().getTitle().toString());
    }

    @Test
    public void preparesTheTempFoldersWhenStoragePermissionIsAlreadyGranted() {
        // The permission is granted before the activity is built, so both folders must exist
        // without any permission request being answered in the test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HexActivity activity = Robolectric.buildActivity(HexActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(new File(activity.getExternalFilesDir(null), "charsets").isDirectory());
        assertTrue(new File(activity.getExternalFilesDir(null), "scr").isDirectory());
    }
}
