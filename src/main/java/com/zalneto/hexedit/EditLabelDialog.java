/*
 * Edits a label's name, address, size and two optional fields, indirect size and offset. A stored
 * value starting with 'M' ticks its checkbox and is shown without that letter; on save the letter
 * is put back for each ticked box. Ticking check1 or check3 shows the indirect-size or offset
 * section, and filled optional values open their section on start. The save button passes all five
 * strings to OnEditListener.onEdit only when the name, address, size and each shown optional
 * section are non-empty, then cancels the dialog.
 */
package com.zalneto.hexedit;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class EditLabelDialog extends Dialog {

    /**
     * Used to load the themed button drawables in onCreate.
     */
    private Context context = null;
    private OnEditListener listener;
    /**
     * Initial values; address, size, indirect size and offset may carry a leading 'M' marker, and
     * an empty indirect size or offset means that section is off.
     */
    private String name = "";
    private String addr = "";
    private String size = "";
    private String indir_size = "";
    private String offset = "";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_new_label);
        setCancelable(true);

        final EditText edit1 = (EditText) findViewById(R.id.textEdit1);
        final EditText edit2 = (EditText) findViewById(R.id.textEdit2);
        final EditText edit3 = (EditText) findViewById(R.id.textEdit3);
        final EditText edit4 = (EditText) findViewById(R.id.textEdit4);
        final EditText edit5 = (EditText) findViewById(R.id.textEdit5);

        Button button1 = (Button) findViewById(R.id.button1);
        final CheckBox check1 = (CheckBox) findViewById(R.id.checkBox1);
        final CheckBox check2 = (CheckBox) findViewById(R.id.checkBox2);
        final CheckBox check3 = (CheckBox) findViewById(R.id.checkBox3);
        final CheckBox check4 = (CheckBox) findViewById(R.id.checkBox4);
        final CheckBox check5 = (CheckBox) findViewById(R.id.checkBox5);
        final CheckBox check6 = (CheckBox) findViewById(R.id.checkBox6);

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
                button1.setBackgroundDrawable( context.getResources().getDrawable(R.drawable.dialog_button_selector_dark));
                findViewById(R.id.header_separator).setBackgroundColor(Color.parseColor("#ffbababa"));
            }
            break;
            default:
                break;
        }

        edit1.setText(name);

        // The isEmpty test guards charAt(0), which would throw on an empty string.
        if ( !addr.isEmpty() && addr.charAt(0)=='M')
            check2.setChecked(true);

        if ( !size.isEmpty() && size.charAt(0)=='M')
            check6.setChecked(true);

        if ( !indir_size.isEmpty() && indir_size.charAt(0)=='M')
            check4.setChecked(true);

        if ( !offset.isEmpty() && offset.charAt(0)=='M')
            check5.setChecked(true);

        // The address and size boxes always show their text, with any 'M' marker removed.
        edit2.setText(real_label_name(addr));

        // A stored offset opens the offset section and ticks check3 so saving keeps it; the
        // indirect-size block below does the same with check1.
        if ( !offset.isEmpty() ) {
            edit5.setVisibility(View.VISIBLE);
            check5.setVisibility(View.VISIBLE);
            edit5.setText(real_label_name(offset));
            check3.setChecked(true);
        }


        edit3.setText(real_label_name(size));

        if ( !indir_size.isEmpty() ) {
            edit4.setVisibility(View.VISIBLE);
            check4.setVisibility(View.VISIBLE);
            edit4.setText(real_label_name(indir_size));
            check1.setChecked(true);
        }

        // Only toggles visibility; text in a hidden field is kept but saved as empty while the box
        // is unticked.
        check1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (check1.isChecked()) {
                    check4.setVisibility(View.VISIBLE);
                    edit4.setVisibility(View.VISIBLE);

                } else {
                    check4.setVisibility(View.GONE);
                    edit4.setVisibility(View.GONE);
                }
            }
        });

        check3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (check3.isChecked()) {
                    check5.setVisibility(View.VISIBLE);
                    edit5.setVisibility(View.VISIBLE);

                } else {
                    check5.setVisibility(View.GONE);
                    edit5.setVisibility(View.GONE);
                }
            }
        });

        final Dialog dialog = this;

        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Name, address and size must all be filled, and each optional section that is
                // ticked on must be filled too; otherwise the click does nothing.
                if ( !edit1.getText().toString().isEmpty() && !edit2.getText().toString().isEmpty() && !edit3.getText().toString().isEmpty()
                        && !(check1.isChecked() && edit4.getText().toString().isEmpty())
                        && !(check3.isChecked() && edit5.getText().toString().isEmpty()) ) {

                    String name_save =  edit1.getText().toString();
                    // Add the 'M' prefix back for each checked box, so the saved values round-trip
                    // through this dialog. A section turned off saves an empty value.
                    String addr_save =  check2.isChecked() ? "M" + edit2.getText().toString() : edit2.getText().toString();
                    String indir_save = !check1.isChecked() ? "" : check4.isChecked() ? "M" + edit4.getText().toString() : edit4.getText().toString();
                    String offset_save = !check3.isChecked() ? "" : check5.isChecked() ? "M" + edit5.getText().toString() : edit5.getText().toString();
                    String size_save = check6.isChecked() ? "M" + edit3.getText().toString() : edit3.getText().toString();

                    // The listener is optional here; without one the dialog closes and the values
                    // are discarded.
                    if ( listener != null )
                        listener.onEdit(name_save, addr_save, size_save, indir_save, offset_save );

                    dialog.cancel();
                }
            }
        });
    }

    /**
     * Leaves every field empty, so the dialog opens blank with both optional sections closed.
     */
    public EditLabelDialog(Context context) {
        super(context);
        this.context = context;
    }

    public EditLabelDialog(Context context, String name, String addr, String size, String indir, String offset) {
        super(context);

        this.context = context;
        this.name = name;
        this.addr = addr;
        this.size = size;
        this.indir_size = indir;
        this.offset = offset;
    }

    /**
     * Drops a leading 'M', e.g. "M1F" becomes "1F"; text without it, and the empty string, come
     * back as given.
     */
    private String real_label_name(String name) {
        return ( name.isEmpty() || name.charAt(0)!='M' ) ?  name : name.substring(1);
    }

    public void setOnEditListener(OnEditListener listener)
    {
        this.listener = listener;
    }
    public interface OnEditListener {
        /**
         * The address, size, indir and offset arguments carry the 'M' marker when their box was
         * ticked; indir and offset are empty when their sections are off.
         */
        void onEdit(String name, String addr, String size, String indir, String offset );
    }
}
