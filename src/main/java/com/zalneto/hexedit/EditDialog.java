/*
 * Shows a dialog where the user types a value, picks how to read it (hex fragment, text,
 * hex/decimal/octal integer, float or double) and, for integers, a width of 1, 2, 4 or 8 bytes.
 * The text is turned into bytes and handed to OnEditListener.onEdit with the selection start and
 * the checkbox state. Changing the width widens the selection end so its length is a whole
 * multiple of the width, and reports it through onSelect. Choices, selection bounds and unsent
 * input live in the shared HexValsEdit, and HexStaticVals.edit_sost marks an instance as still
 * open so a new one can restore text saved by on_save.
 */
package com.zalneto.hexedit;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.zalneto.hexedit.hexviewer.Encoding;
import com.zalneto.hexedit.hexeditor.HexValsEdit;

public class EditDialog extends Dialog {

    /**
     * Shared edit state: read for the selection bounds and saved spinner positions, and written
     * with the chosen type, width and adjusted selection end, so changes outlive this dialog.
     */
    private final HexValsEdit  now_vals;
    private OnEditListener     listener;
    private EditText           input;
    /**
     * Selection end as it was when the dialog opened, so every width change rounds from the
     * original end instead of from an earlier rounded one.
     */
    private long               BEFORE_CHANGE;
    private String             old_label = "";
    private CheckBox           checkbox1;
    private Context context = null;

    public EditDialog(final Context context, HexValsEdit now_vals)
    {
        super(context);
        this.context = context;

        this.now_vals = now_vals;
    }

    /**
     * Copies the unsent text and cursor into now_vals; onCreate puts them back only while
     * HexStaticVals.edit_sost is still true.
     */
    public void on_save()
    {
        now_vals.edit_str_save = input.getText().toString();
        now_vals.edit_cursor = input.getSelectionStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getWindow();
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_edit_old);
        setCancelable(true);
        setCanceledOnTouchOutside(false);

        final int width = Utils.get_dlg_width(context);
        getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);

        input = (EditText) findViewById(R.id.textEdit1);
        final Spinner spiner1 = (Spinner) findViewById(R.id.spinner1);
        final Spinner spiner2 = (Spinner) findViewById(R.id.spinner2);
        Button button1 = (Button) findViewById(R.id.button1);
        checkbox1 = (CheckBox) findViewById(R.id.checkBox1);

        switch (HexStaticVals.theme)
        {
            case 0:
            {
                button1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector));
                findViewById(R.id.header_separator).setBackgroundColor(Color.parseColor("#ff333333"));
            }
            break;
            case 1:
            {
                button1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector_dark));
                findViewById(R.id.header_separator).setBackgroundColor(Color.parseColor("#ffbababa"));
            }
            break;
            default:
                break;
        }

        // Taken before the spinner listeners are attached and before the setSelection calls below
        // can fire them.
        BEFORE_CHANGE = now_vals.STOP_CHANGE;

        // The order must match the cases in edit_string_to_bytes and the cases of the spiner1
        // listener, because the selected position is passed on as the type code.
        String[] vals = new String[] {"HEX Fragment", "String", "HEX Constant", "DEC Constant", "OCT Constant", "Single precision", "Double precision" };

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, vals);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spiner1.setAdapter(adapter);

        String[] vals2 = new String[] {"1 byte", "2 byte", "4 byte", "8 byte" };

        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, vals2);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spiner2.setAdapter(adapter2);

        spiner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Maps the width position to a byte count: 0→1, 1→2, 2→4, 3→8; the position itself
                // is stored too so it can be restored.
                switch (position) {
                    case 0: {
                        now_vals.edit_bytes = 1;
                    }
                    break;
                    case 1: {
                        now_vals.edit_bytes = 2;
                    }
                    break;
                    case 2: {
                        now_vals.edit_bytes = 4;
                    }
                    break;
                    case 3: {
                        now_vals.edit_bytes = 8;
                    }
                    break;
                }

                now_vals.edit_val_bytes = position;

                now_vals.STOP_CHANGE = BEFORE_CHANGE;

                // Grows the end until the length divides evenly, e.g. START_CHANGE 10 and end 12
                // is 3 bytes; with width 4 the end moves to 13, giving 4 bytes. Width 1 leaves it
                // unchanged.
                if ( now_vals.edit_bytes > 1 )
                    while ((now_vals.STOP_CHANGE - now_vals.START_CHANGE + 1) % now_vals.edit_bytes != 0)
                    {
                        now_vals.STOP_CHANGE++;
                    }

                // Called with no null check, so setOnEditListener must be called before the dialog
                // is shown.
                listener.onSelect(now_vals.START_CHANGE, now_vals.STOP_CHANGE);
            }

            public void onNothingSelected(AdapterView<?> parent) { }
        });

        spiner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Hex fragment and text take their length from the input, so the width spinner is
                // disabled; the integer types let the user pick a width.
                switch (position)
                {
                    case 0:
                    {
                        spiner2.setEnabled(false);
                    }
                    break;
                    case 1:
                    {
                        spiner2.setEnabled(false);
                    }
                    break;
                    case 2:
                    {
                        spiner2.setEnabled(true);
                    }
                    break;
                    case 3:
                    {
                        spiner2.setEnabled(true);
                    }
                    break;
                    case 4:
                    {
                        spiner2.setEnabled(true);
                    }
                    break;
                    case 5:
                    {
                        // Single precision fixes the width at 4 bytes and double at 8; edit_bytes
                        // is set here as well as through the width spinner's listener.
                        spiner2.setSelection(2);
                        spiner2.setEnabled(false);
                        now_vals.edit_bytes = 4;
                    }
                    break;
                    case 6:
                    {
                        spiner2.setSelection(3);
                        spiner2.setEnabled(false);
                        now_vals.edit_bytes = 8;
                    }
                    break;
                }

                // Stored so the next dialog opens on the same type at the setSelection call below.
                now_vals.edit_val_type = position;
            }

            public void onNothingSelected(AdapterView<?> parent) { }
        });

        spiner1.setSelection(now_vals.edit_val_type);
        spiner2.setSelection( now_vals.edit_val_bytes );

        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String new_label = input.getText().toString();

                // Label был не менялся или нулевой
                if (new_label.isEmpty() || new_label.equals(old_label)) {

                } else {

                    try {
                        // Any exception from parsing, such as malformed digits, lands in the
                        // catch, shows a toast and leaves the dialog open.
                        byte[] write_bytes = edit_string_to_bytes(now_vals, new_label, spiner1.getSelectedItemPosition() );

                        listener.onEdit(write_bytes, now_vals.START_CHANGE, checkbox1.isChecked() );

                       // Cancelling fires the cancel listener, which clears
                       // HexStaticVals.edit_sost so the next dialog starts with empty input.
                       cancel();

                    } catch (Exception e) {
                        Toast.makeText(context, "Wrong value", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        setOnCancelListener(new OnCancelListener() {
            public void onCancel(DialogInterface dialog) {

                HexStaticVals.edit_sost = false;

            }
        });

        setOnDismissListener(new OnDismissListener() {

            public void onDismiss(DialogInterface dialog) {

                HexStaticVals.edit_sost = false;

            }
        });

            /* Восстановление сохранённого ввода */
        if ( HexStaticVals.edit_sost )
        {
            // edit_sost can still be true here only when an earlier instance was never cancelled
            // or dismissed, since both listeners above clear it.
            input.setText(now_vals.edit_str_save);
            input.setSelection(now_vals.edit_cursor);
        }

        // Set after the restore check so this instance's own opening never triggers a restore.
        HexStaticVals.edit_sost = true;
    }

    /**
     * Position is the type index from the first spinner; an index outside 0–6 returns null.
     */
    public static byte[] edit_string_to_bytes(HexValsEdit now_vals, String l, int position )
    {
        byte[] val = null;

        switch (position) {
            case 0: { val = str_fragment_to_bytes(l); }
            break;
            case 1: { val = str_to_bytes(l); }
            break;
            // The integer cases take their byte count from now_vals.edit_bytes, set by the width
            // spinner.
            case 2: { val = str_int_to_bytes(l, 16, now_vals.edit_bytes); }
            break;
            case 3: { val = str_int_to_bytes(l, 10, now_vals.edit_bytes); }
            break;
            case 4: { val = str_int_to_bytes(l, 8, now_vals.edit_bytes); }
            break;
            case 5: { val = str_float_to_bytes(l); }
            break;
            case 6: { val = str_dounle_to_bytes(l); }
            break;

        }

        return val;
    }

    public static byte[] str_to_bytes(String str) {
        return Encoding.getBytes(str);
    }

    public static byte[] str_float_to_bytes(String str) {

        // Parses the text as a float and writes its IEEE 754 bit pattern; unparsable text throws
        // NumberFormatException.
        return Utils.int_to_byte(Float.floatToIntBits( Float.parseFloat(str)));
    }

    public static byte[] str_dounle_to_bytes(String str) {
        return Utils.long_to_byte(Double.doubleToLongBits(Double.parseDouble(str)));
    }

    // Меняет номер на байты
    public static byte[] str_int_to_bytes(String l, int base, int size) {
        return FindLib.longToByte(l, base, size);
    }

    // Меняет HEX-строку на байты
    public static byte[] str_fragment_to_bytes(String fragment) {
        int position = 0;
        // Odd lengths get a leading zero, e.g. "ABC" becomes "0ABC" and yields the two bytes 0x0A
        // and 0xBC.
        fragment = fragment.length() % 2 == 0 ? fragment : "0" + fragment;
        byte[] res = new byte[fragment.length() / 2];

        for (int i = 0, length = fragment.length(); i < length; ) {
            // Reads two characters per pass, advancing i twice; a non-hex character makes parseInt
            // throw.
            res[position] = (byte) (Integer.parseInt("" + fragment.charAt(i++) + fragment.charAt(i++), 16) & 0xff);
            position++;
        }

        return res;
    }

    public void setOnEditListener(OnEditListener listener)
    {
        this.listener = listener;
    }
    public interface OnEditListener {
        /**
         * Receives the bytes to write, the offset to write them at, and whether the checkbox was
         * ticked.
         */
        void onEdit(byte[] val, long start, boolean spase );
        void onSelect(long start, long stop );

    }
}
