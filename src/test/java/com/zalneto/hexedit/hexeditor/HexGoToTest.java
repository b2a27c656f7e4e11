/*
 * Checks the go-to-address dialog opened from the file-structure menu item. Spinner positions 0, 1
 * and 2 read the address as hex, decimal and octal. A successful jump selects exactly that byte
 * and scrolls so that its row is the top row. The tests also jump past the end of the file and use
 * the dialog after the activity is recreated.
 */
package com.zalneto.hexedit.hexeditor;

import static com.zalneto.hexedit.hexeditor.HexTestSupport.alert;
import static com.zalneto.hexedit.hexeditor.HexTestSupport.button;
import static com.zalneto.hexedit.hexeditor.HexTestSupport.file;
import static com.zalneto.hexedit.hexeditor.HexTestSupport.idle;
import static com.zalneto.hexedit.hexeditor.HexTestSupport.info;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.Spinner;

import com.zalneto.hexedit.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HexGoToTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final HexTestSupport app = new HexTestSupport();

    /**
     * Sets the number base by spinner position, types the address, and confirms with the positive
     * button.
     */
    private void fill(AlertDialog d, int base, String address) {
        ((Spinner) d.findViewById(R.id.spinner1)).setSelection(base);
        ((EditText) d.findViewById(R.id.textEdit1)).setText(address);
        button(d, AlertDialog.BUTTON_POSITIVE);
    }

    private void goTo(int base, String address) {
        app.menu(R.id.action_file_struct);
        fill(alert(), base, address);
    }

    /**
     * The top row's address, NOW_POS, is the target rounded down to a multiple of the row width w.
     * If w were 16, 0x1f1 would give 0x1f0.
     */
    private void assertAt(long address) {
        int w = app.hex().hexView.get_w_col();
        assertEquals(address, app.vals().START_CHANGE);
        assertEquals(address, app.vals().STOP_CHANGE);
        assertEquals(address - address % w, app.vals().NOW_POS);
    }

    @Test
    public void goesToHexDecAndOctAddresses() throws Exception {
        app.open(file(tmp.getRoot(), "a.bin", new byte[1000]));
        goTo(0, "1f1");
        assertAt(0x1f1);
        goTo(1, "400");
        assertAt(400);
        // Octal 17 is 15.
        goTo(2, "17");
        assertAt(15);
    }

    @Test
    public void anAddressPastTheEndShowsEmptyRowsFromThere() throws Exception {
        app.open(file(tmp.getRoot(), "a.bin", new byte[]{1, 2, 3}));
        // 0x1000 lies far beyond this 3-byte file. The view still goes there and draws zero rows,
        // with no error dialog, and the file size stays 3.
        goTo(0, "1000");
        assertAt(0x1000);
        assertEquals("00001000", app.addresses().get(0));
        assertEquals(Arrays.asList("00", "00"), app.cells().subList(0, 2));
        assertNull(info());
        assertEquals(3, app.vals().FILE_SIZE);
    }

    @Test
    public void theDialogStillGoesThereAfterTheScreenIsRecreated() throws Exception {
        app.open(file(tmp.getRoot(), "a.bin", new byte[100]));
        app.menu(R.id.action_file_struct);
        // The activity is recreated while the dialog is open. The new instance comes from the
        // controller, and the rebuilt dialog is found among the shown dialogs by its address
        // field.
        app.controller.recreate();
        app.activity = app.controller.get();
        idle();
        AlertDialog rebuilt = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(R.id.textEdit1) != null) rebuilt = (AlertDialog) d;
        fill(rebuilt, 0, "42");
        assertAt(0x42);
    }
}
