/*
 * Offers the same go-to-address input as AddressFragment, but as a plain Dialog with a fixed
 * layout and no tabs. The user types a number and picks HEX, DEC or OCT; the button then parses it
 * and passes the position to the OnFindListener with a column value of 1. The chosen base is
 * restored from HexStaticVals on opening, and the base and text are saved there on each parse
 * attempt.
 */
package com.zalneto.hexedit;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.zalneto.hexedit.hexeditor.HexValsEdit;

public class AddressDialog41 extends Dialog {
    private OnFindListener listener;
    private HexValsEdit now_vals;
    private Context context;

    public void setVals(HexValsEdit vals){
        now_vals = vals;
    }

    public AddressDialog41(Context ctx){
        super(ctx);
        context = ctx;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow();
        // The title feature is requested before setContentView, as the framework requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_addr_41_old);

        this.setCancelable(true);
        this.setCanceledOnTouchOutside(false);

        // Width comes from Utils and is set after the content; height follows the content.
        int width = Utils.get_dlg_width(context);
        getWindow().setLayout(width, RelativeLayout.LayoutParams.WRAP_CONTENT);

        final EditText view1 = findViewById(R.id.textEdit1);
        Button button1 = findViewById(R.id.button1);

        final Spinner spinner1 = findViewById(R.id.spinner1);
        ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,
        new String[]{"HEX", "DEC", "OCT"});

        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner1.setAdapter(spinnerArrayAdapter);

        // Reuses the base index saved by the last parse attempt; it matches the adapter's HEX,
        // DEC, OCT order.
        spinner1.setSelection(HexStaticVals.address_dlg_spinner);

        switch (HexStaticVals.theme){
            case 0:
                button1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector));
                findViewById(R.id.header_separator).setBackgroundColor(0xFF333333);
                break;
            case 1:
                button1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector_dark));
                findViewById(R.id.header_separator).setBackgroundColor(0xFFBABABA);
                break;
        }

        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String val = view1.getText().toString();

                // Empty input does nothing and shows no message.
                if(!val.isEmpty()){
                    try{
                        int indx = spinner1.getSelectedItemPosition();

                        // Base and text are saved before parsing, so even input that fails to
                        // parse is remembered.
                        HexStaticVals.address_dlg_spinner = indx;
                        HexStaticVals.address_dlg_addr = val;

                        // The spinner index picks the radix in adapter order. For example, "1F"
                        // with HEX selected gives index 0, radix 16 and start 31; the same text
                        // with DEC throws NumberFormatException and ends in the toast below.
                        long start = Long.parseLong(val, new int[]{16,10,8}[indx]);

                        listener.onFind(start, 1);
                    }catch (Exception e){
                        Toast.makeText(context, "Uncorrect value", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    public void setOnFindListener(OnFindListener l){
        listener = l;
    }

    public interface OnFindListener{
        public void onFind(long start, int col);
    }
}
