/*
 * Shows an edit dialog that turns typed text into bytes: a hex fragment, a string, an integer
 * constant in hex, decimal or octal with a width of 1, 2, 4 or 8 bytes, a float or a double. The
 * HexValsEdit object passed to getInstance holds the shared state: the dialog reads and writes the
 * chosen type, the width and the range bounds START_CHANGE and STOP_CHANGE in it. Changing the
 * width widens the range to a whole number of values and reports it through onSelect. Set value
 * converts the text with the static helpers and passes the bytes, the start offset and the insert
 * flag to onEdit. getInstance and setOnEditListener must run before the dialog is built, because
 * the spinner callbacks call the listener.
 */
package com.zalneto.hexedit.hexeditor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zalneto.hexedit.FindLib;
import com.zalneto.hexedit.R;
import com.zalneto.hexedit.Utils;
import com.zalneto.hexedit.dialogs.MyDialogFragment;
import com.zalneto.hexedit.hexviewer.Encoding;

public class DialogEdit extends MyDialogFragment {

    private OnEditListener listener;
    private Context context;
    private CheckBox checkbox1;
    private EditText input;
    private HexValsEdit now_vals;
    private String old_label = "";
    /**
     * Stop offset as it was when the dialog was built, so each width change starts from it instead
     * of building on the last adjustment.
     */
    private long BEFORE_CHANGE;
    public static boolean sost = false;


    /**
     * Copies the current text and cursor position into now_vals, so they outlive the dialog's
     * views.
     */
    public void on_save(){
        now_vals.edit_str_save = input.getText().toString();
        now_vals.edit_cursor = input.getSelectionStart();
    }

    /**
     * Static factory that attaches the shared edit state to a new dialog.
     */
    public static DialogEdit getInstance(HexValsEdit vals){
        DialogEdit dialog = new DialogEdit();
        dialog.now_vals = vals;
        return dialog;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        LayoutInflater inflater = ((FragmentActivity) context).getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_edit, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Edit");
        builder.setView(dialogView);

        input = (EditText) dialogView.findViewById(R.id.textEdit1);
        final Spinner spiner1 = (Spinner) dialogView.findViewById(R.id.spinner1);
        final Spinner spiner2 = (Spinner) dialogView.findViewById(R.id.spinner2);
        checkbox1 = (CheckBox) dialogView.findViewById(R.id.checkBox1);

        if(now_vals!=null) {
            BEFORE_CHANGE = now_vals.STOP_CHANGE;

            String[] spiner_values = {"HEX Fragment", "String", "HEX Constant", "DEC Constant", "OCT Constant", "Single precision", "Double precision"};

            ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, spiner_values);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiner1.setAdapter(adapter);

            String[] spiner_values2 = {"1 byte", "2 byte", "4 byte", "8 byte"};

            ArrayAdapter adapter2 = new ArrayAdapter(context, android.R.layout.simple_spinner_item, spiner_values2);
            adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiner2.setAdapter(adapter2);

            spiner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                    // Maps the position to a width: 0 gives 1, 1 gives 2, 2 gives 4 and 3 gives 8
                    // bytes.
                    switch (i) {
                        case 0:
                            now_vals.edit_bytes = 1;
                            break;
                        case 1:
                            now_vals.edit_bytes = 2;
                            break;
                        case 2:
                            now_vals.edit_bytes = 4;
                            break;
                        case 3:
                            now_vals.edit_bytes = 8;
                            break;
                    }
                    now_vals.edit_val_bytes = i;
                    // Resets to the original stop, then extends it until the range length divides
                    // evenly by the width. For example, START 10 and STOP 14 (5 bytes) with width
                    // 4 end at STOP 17 (8 bytes).
                    now_vals.STOP_CHANGE = BEFORE_CHANGE;
                    if(now_vals.edit_bytes > 1){
                        while(((now_vals.STOP_CHANGE - now_vals.START_CHANGE +1) % now_vals.edit_bytes) != 0) {
                            now_vals.STOP_CHANGE++;
                        }
                    }
                    // Reports the adjusted range to the listener, even when it did not change.
                    listener.onSelect(now_vals.START_CHANGE, now_vals.STOP_CHANGE);
                }


                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            spiner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                    // Types 0 and 1 do not use the width, so its spinner is disabled, while types
                    // 2 to 4 let the user choose it. Float and double fix the width at 4 and 8 and
                    // select the matching width position, which also lets the width listener
                    // realign the range when that position changes.
                    switch (i) {
                        case 0: //hex fragment
                            spiner2.setEnabled(false);
                            break;
                        case 1: //string
                            spiner2.setEnabled(false);
                            break;
                        case 2: //hex const
                            spiner2.setEnabled(true);
                            break;
                        case 3: //dec const
                            spiner2.setEnabled(true);
                            break;
                        case 4: //oct const
                            spiner2.setEnabled(true);
                            break;
                        case 5: //float
                            spiner2.setSelection(2);
                            spiner2.setEnabled(false);
                            now_vals.edit_bytes = 4;
                            break;
                        case 6: //double
                            spiner2.setSelection(3);
                            spiner2.setEnabled(false);
                            now_vals.edit_bytes = 8;
                            break;
                    }

                    now_vals.edit_val_type = i;
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // Restores the earlier type and width choices; these selections fire the listeners
            // above.
            spiner1.setSelection(now_vals.edit_val_type);
            spiner2.setSelection(now_vals.edit_val_bytes);


            builder.setPositiveButton("Set value", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    String new_edit_str = input.getText().toString();
                    // Empty input makes no change, though the dialog still closes.
                    if (new_edit_str.isEmpty()) return;
                    if (new_edit_str.equals(old_label)) return;
                    try {
                        // Any parse error thrown by the conversion is caught below and shown as a
                        // toast, and no edit is sent.
                        byte[] bytes_output = edit_string_to_bytes(now_vals, new_edit_str, spiner1.getSelectedItemPosition());
                        listener.onEdit(bytes_output, now_vals.START_CHANGE, checkbox1.isChecked());

                    } catch (Exception e) {
                        Toast.makeText(context, "Wrong value", Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }else{
            // Without edit state the dialog dismisses itself, but an empty dialog is still built
            // and returned.
            dismiss();
        }


        return builder.create();
    }

    //input string to byte[]
    public static byte[] edit_string_to_bytes(HexValsEdit vals, String orig, int type) {
        // The type index follows spiner1's order; any index outside 0 to 6 returns null.
        switch (type) {
            case 0://hex fragment
                return str_fragment_to_bytes(orig);

            case 1://string
                return str_to_bytes(orig);
            case 2://hex const
                return str_int_to_bytes(orig,16, vals.edit_bytes);

            case 3://dec const
                return str_int_to_bytes(orig,10, vals.edit_bytes);

            case 4://oct const
                return str_int_to_bytes(orig,8, vals.edit_bytes);

            case 5://float
                return str_float_to_bytes(orig);

            case 6://double
                return str_dounle_to_bytes(orig);
            default:
                return null;
        }
    }

    public static byte[] str_to_bytes(String orig){
        return Encoding.getBytes(orig);
    }

    public static byte[] str_float_to_bytes(String orig){
        // Uses the float's raw IEEE 754 bit pattern; the byte order is decided by
        // Utils.int_to_byte.
        return Utils.int_to_byte(Float.floatToIntBits(Float.parseFloat(orig)));
    }

    public static byte[] str_dounle_to_bytes(String orig){
        // Uses the double's raw 64-bit pattern; the byte order is decided by Utils.long_to_byte.
        return Utils.long_to_byte(Double.doubleToLongBits(Double.parseDouble(orig)));
    }

    public static byte[] str_int_to_bytes(String orig, int base, int bytes_need){
        // The text is parsed in the given base and sized to bytes_need by FindLib.longToByte.
        return FindLib.longToByte(orig,base, bytes_need);
    }


    public static byte[] str_fragment_to_bytes(String orig) {
        // Odd-length input gets a leading zero, so "ABC" becomes "0ABC" and then the bytes 0x0A
        // and 0xBC.
        if ((orig.length() % 2) != 0) orig = "0" + orig;

        byte[] bts = new byte[orig.length() / 2];

        int k = 0;
        for (int i = 0; i < orig.length(); ) {
            String s = "" + orig.charAt(i++);
            s += orig.charAt(i++);

            // Each pair of characters is parsed as one hex byte; a non-hex character throws
            // NumberFormatException.
            bts[k++] = (byte) (Integer.parseInt(s, 16) & 0xFF);
        }
        return bts;
    }


    public interface OnEditListener {

        /**
         * is_insert comes from the checkbox; the bytes are written starting at begin_offset.
         */
        void onEdit(byte[] new_data, long begin_offset, boolean is_insert);
        void onSelect(long start, long stop);

    }

    public void setOnEditListener(DialogEdit.OnEditListener listener) {
        this.listener = listener;
    }

}
