/*
 * Provides the go-to-address tab inside AddressDialog. It restores the last base and address text
 * from HexStaticVals; on the button, it parses the text in the chosen base and reports the
 * position through its OnFindListener with a column value of 1. The base and text are written back
 * to HexStaticVals on each attempt, so the next opening shows them again.
 */
package com.zalneto.hexedit;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

public class AddressFragment extends Fragment {
    private OnFindListener listener;

    public AddressFragment(){

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the hosting dialog's fragment transaction places the returned
        // view in its container.
        View v = inflater.inflate(R.layout.dialog_addr_goto, null);

        final EditText view1 = v.findViewById(R.id.textEdit1);
        Button button1 = v.findViewById(R.id.button1);

        final Spinner spinner1 = v.findViewById(R.id.spinner1);
        ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,
        new String[]{"HEX", "DEC", "OCT"});

        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner1.setAdapter(spinnerArrayAdapter);

        spinner1.setSelection(HexStaticVals.address_dlg_spinner);
        // Refills the field with the text saved at the last parse attempt.
        view1.setText(HexStaticVals.address_dlg_addr);

        switch (HexStaticVals.theme){
            case 0:
                button1.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.dialog_button_selector));
                break;
            case 1:
                button1.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.dialog_button_selector_dark));
                break;
        }

        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String val = view1.getText().toString();

                if(!val.isEmpty()){
                    try{
                        int indx = spinner1.getSelectedItemPosition();

                        // Saved before parsing, so a value that fails still reappears next time.
                        HexStaticVals.address_dlg_spinner = indx;
                        HexStaticVals.address_dlg_addr = val;

                        // Radix by spinner position: "777" with OCT (index 2) parses in base 8 to
                        // 511. A digit the chosen base rejects throws, and the toast is shown.
                        long start = Long.parseLong(val, new int[]{16,10,8}[indx]);

                        listener.onFind(start, 1);
                    }catch (Exception e){
                        Toast.makeText(getActivity(), "Uncorrect value", 300).show();
                    }
                }
            }
        });

        return v;
    }

    public void setOnFindListener(OnFindListener l){
        listener = l;
    }

    public interface OnFindListener{
        public void onFind(long start, int col);
    }
}
