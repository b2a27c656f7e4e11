/*
 * Builds and handles the view settings dialog of the hex viewer. view_mode_dialog reads the
 * current values from mSettings, turns them into spinner and checkbox defaults and shows a
 * DialogConfigTemplate. When the user confirms, the listener collects the results by tag, turns
 * the group index back into a byte count and asks hexView.configure_viewer whether the layout fits
 * the display. Only when it does are all values written to the preferences and the activity
 * recreated, so the viewer starts again with them; otherwise a centered toast reports the failure.
 */
package com.zalneto.hexedit.hexviewer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.widget.Toast;

import com.zalneto.hexedit.Utils;
import com.zalneto.hexedit.dialogs.DialogConfigTemplate;
import com.zalneto.hexedit.dialogs.DialogConfigTemplateFragment;

import java.util.ArrayList;
import java.util.Arrays;

public class HexFragmentViewer extends HexFragmentSimple {
    public void view_mode_dialog() {
        // The stored group is a byte count (1, 2 or 4), but the spinner needs its index 0, 1 or 2;
        // any other stored value passes through unchanged.
        int group = mSettings.getInt("group", 1);
        switch(group) {
            case 1: group = 0; break;
            case 2: group = 1; break;
            case 4: group = 2; break;
        }

        DialogConfigTemplate dialog = new DialogConfigTemplate();

        dialog.addHeader("Addresses");
        dialog.addCheckBox("", "display_addrs", "Display address section", mSettings.getBoolean("display_addrs", true));
        // Spinner defaults are stored positions, not values: addr_len 0 means "4 bytes".
        dialog.addSpinner("Address lenght", "addr_len", new String[]{"4 bytes", "8 bytes"}, mSettings.getInt("addr_len", 0));

        dialog.addHeader("Text");
        dialog.addCheckBox("", "display_text", "Display text section", mSettings.getBoolean("display_text", true));
        dialog.addCheckBox("", "text_optimize", "Replace some symbols by dots", mSettings.getBoolean("text_optimize", true));

        // The spinner starts on the name that is loaded: table files that come or go shift the
        // indices past the built-in names.
        String[] charsets = Encoding.getCharsetList();
        dialog.addSpinner("Encoding", "encoding", charsets, Math.max(0, Arrays.asList(charsets).indexOf(mSettings.getString("encoding_str", Encoding.getCharsetByIndex(0)))));

        dialog.addHeader("Code");
        dialog.addSpinner("Grouping (draw vertical separator)", "group", new String[]{"1 byte", "2 bytes", "4 bytes"}, group);
        dialog.addSpinner("Byte notation", "view_dec_hex", new String[]{"Hex", "Dec", "Oct"}, mSettings.getInt("view_dec_hex", 0));

        dialog.addHeader("Other");

        // The stored setting is the index: index 0 is text size 12, index 10 is 22.
        dialog.addSpinner("Text size in vertical orientation", "cell_size_v", new String[]{"12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22"}, mSettings.getInt("cell_size_v", 0));
        dialog.addSpinner("Text size in horizontal orientation", "cell_size_h", new String[]{"12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22"}, mSettings.getInt("cell_size_h", 0));

        // Index 0 is 64 bytes per line and index 4 is 4; each step down the list halves the count.
        dialog.addSpinner("Max bytes count in line in vertical orientation", "maxinrow_v", new String[]{"64", "32", "16", "8", "4"}, mSettings.getInt("maxinrow_v", 0));
        dialog.addSpinner("Max bytes count in line in horizontal orientation", "maxinrow_h", new String[]{"64", "32", "16", "8", "4"}, mSettings.getInt("maxinrow_h", 0));

        dialog.setButtonText("Set parameters");

        dialog.setOnClickListener(new DialogConfigTemplate.OnClickListener() {
            @Override
            public void onClick(ArrayList<DialogConfigTemplateFragment.Result> result) {
                int group = 0;
                boolean text_optimize = true, display_addrs = true, display_text = true;
                // Defaults used when the dialog returns no result for a tag.
                int cell_size_v = 0, cell_size_h = 0, encoding = 0, maxinrow_v = 0, maxinrow_h = 0, view_dec_hex = 0;
                int addr_len = 0;

                // Results are matched by the tags given to the add calls above; the cast to
                // CheckboxResult or SpinnerResult must match the kind of control added under that
                // tag.
                for(DialogConfigTemplateFragment.Result res : result) {
                    if (res.tag.equals("display_addrs"))
                        display_addrs = ((DialogConfigTemplateFragment.CheckboxResult) res).result;
                    else if (res.tag.equals("addr_len"))
                        addr_len = ((DialogConfigTemplateFragment.SpinnerResult) res).result;
                    else if (res.tag.equals("display_text"))
                        display_text = ((DialogConfigTemplateFragment.CheckboxResult) res).result;
                    else if (res.tag.equals("text_optimize"))
                        text_optimize = ((DialogConfigTemplateFragment.CheckboxResult) res).result;
                    else if (res.tag.equals("encoding"))
                        encoding = ((DialogConfigTemplateFragment.SpinnerResult) res).result;
                    else if (res.tag.equals("group"))
                        group = ((DialogConfigTemplateFragment.SpinnerResult) res).result;
                    else if (res.tag.equals("view_dec_hex"))
                        view_dec_hex = ((DialogConfigTemplateFragment.SpinnerResult) res).result;
                    else if (res.tag.equals("cell_size_v"))
                        cell_size_v = ((DialogConfigTemplateFragment.SpinnerResult) res).result;
                    else if (res.tag.equals("cell_size_h"))
                        cell_size_h = ((DialogConfigTemplateFragment.SpinnerResult) res).result;
                    else if (res.tag.equals("maxinrow_v"))
                        maxinrow_v = ((DialogConfigTemplateFragment.SpinnerResult) res).result;
                    else if (res.tag.equals("maxinrow_h"))
                        maxinrow_h = ((DialogConfigTemplateFragment.SpinnerResult) res).result;
                }
                // Inverse of the mapping at the top: spinner index 0, 1, 2 becomes 1, 2, 4 bytes
                // per group.
                switch(group) {
                    case 0: group = 1; break;
                    case 1: group = 2; break;
                    case 2: group = 4; break;
                }
                // With width > height only the horizontal settings are checked, with width < height
                // only the vertical ones; a square display checks both. A result above 0 counts as
                // a valid layout.
                int width = Utils.get_display_width(context);
                int height = Utils.get_display_height(context);
                if ((width > height || hexView.configure_viewer(null, display_addrs, display_text, cell_size_v, 0, maxinrow_v, view_dec_hex, group, addr_len, encoding, width, height, 0) > 0)
                        && (height > width || hexView.configure_viewer(null, display_addrs, display_text, cell_size_h, 0, maxinrow_h, view_dec_hex, group, addr_len, encoding, height, width, 0) > 0)) {
                    SharedPreferences.Editor editor = mSettings.edit();
                    editor.putBoolean("display_addrs", display_addrs);
                    editor.putBoolean("display_text", display_text);
                    editor.putBoolean("text_optimize", text_optimize);
                    // unlimited_size is set to true on every accepted change, whatever was chosen
                    // in the dialog.
                    editor.putBoolean("unlimited_size", true);
                    editor.putInt("group", group);
                    editor.putInt("cell_size_v", cell_size_v);
                    editor.putInt("cell_size_h", cell_size_h);
                    // The chosen name is stored beside its index, since the index alone can point
                    // to another entry once table files change.
                    editor.putInt("encoding", encoding);
                    editor.putString("encoding_str", Encoding.getCharsetList()[encoding]);
                    editor.putInt("view_dec_hex", view_dec_hex);
                    editor.putInt("maxinrow_v", maxinrow_v);
                    editor.putInt("maxinrow_h", maxinrow_h);
                    editor.putInt("addr_len", addr_len);

                    // Both orientation flags are set, though unless the display is square only the
                    // current orientation's layout was checked above.
                    editor.putBoolean("configured_v", true);
                    editor.putBoolean("configured_h", true);
                    // apply updates the in-memory preferences at once and writes to disk later, so
                    // the recreated activity already reads the new values.
                    editor.apply();

                    ((Activity) context).recreate();
                } else {
                    // Nothing is saved on this path, so the previous settings stay in effect.
                    Toast toast = Toast.makeText(context.getApplicationContext(), "Incorrect view mode", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });
        dialog.show(context);
    }
}
