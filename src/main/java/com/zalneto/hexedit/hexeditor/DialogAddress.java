/*
 * Shows an alert dialog that asks for an address and lets the user pick whether it is typed in
 * hex, decimal or octal. On Ok the text is parsed in the chosen base and passed to the shared
 * listener's onFind with a length of 1. The chosen base and the typed text are kept in
 * HexStaticVals fields, so the spinner reopens on the last base used. setOnFindListener must have
 * been called before Ok is pressed, and text that does not parse ends in a toast instead of a
 * callback.
 */
package com.zalneto.hexedit.hexeditor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zalneto.hexedit.HexStaticVals;
import com.zalneto.hexedit.R;
import com.zalneto.hexedit.dialogs.MyDialogFragment;

public class DialogAddress extends MyDialogFragment {
    private Context context;
    // Static, so a dialog rebuilt after recreation still reaches the retained editor fragment.
    private static DialogAddress.OnFindListener listener;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        LayoutInflater inflater = ((FragmentActivity) context).getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_addr_41, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogView);
        builder.setTitle("Go to address");
        final EditText editText1 = (EditText) dialogView.findViewById(R.id.textEdit1);
        final Spinner spinner1 = (Spinner) dialogView.findViewById(R.id.spinner1);

        String[] spiner_values = {"HEX", "DEC", "OCT"};

        ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, spiner_values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner1.setAdapter(adapter);

        // Spinner positions follow spiner_values order: 0 is HEX, 1 is DEC, 2 is OCT.
        spinner1.setSelection(HexStaticVals.address_dlg_spinner);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                String str_address = editText1.getText().toString();
                // Empty input does nothing, but the dialog still closes because it is the positive
                // button.
                if (str_address.isEmpty()) return;

                try{

                    int disp_val = spinner1.getSelectedItemPosition();
                    // Both the base and the text are stored before parsing, so even text that
                    // fails to parse is remembered.
                    HexStaticVals.address_dlg_spinner = disp_val;
                    // Indexed by spinner position; for example "1F" with HEX gives 31, while "1F"
                    // with DEC throws NumberFormatException and shows the toast.
                    int[] base = {16,10,8}; //hex dec oct
                    HexStaticVals.address_dlg_addr = str_address;
                    listener.onFind(Long.parseLong(str_address,base[disp_val]),1);

                }catch (Exception e){
                    Toast.makeText(context, "Incorrect value", Toast.LENGTH_SHORT).show();
                }

            }
        });
        return builder.create();
    }


    public interface OnFindListener {
        void onFind(long address, int length);

    }

    /**
     * Replaces the one static listener shared by every instance.
     */
    public void setOnFindListener(DialogAddress.OnFindListener listener) {
        DialogAddress.listener = listener;
    }


}
