/*
 * Builds a search dialog over the file held in a shared HexValsEdit and runs either a search or a
 * search-and-replace on a background thread. onCreateDialog restores the last query and options
 * from now_vals, and the spinners write the chosen value type and byte width back into it. Both
 * buttons go through one click handler, which works out the byte range and starts the thread. The
 * thread calls search(), which picks a HexValsEdit find method by type, or a template helper when
 * the text holds '?'. Results come back on the UI thread, where on_find selects the match through
 * the listener and records where "Find next" resumes.
 */
package com.zalneto.hexedit.hexeditor;

import android.app.Activity;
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
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zalneto.hexedit.R;
import com.zalneto.hexedit.dialogs.DialogProgress;
import com.zalneto.hexedit.dialogs.InfoDialog;
import com.zalneto.hexedit.dialogs.MyDialogFragment;
import com.zalneto.hexedit.dialogs.TemplateProgressActivity;
import com.zalneto.hexedit.errors.Errors;
import com.zalneto.hexedit.hexviewer.Encoding;

public class DialogFind extends MyDialogFragment {
    /**
     * Read once when the class loads, so every instance shows and hides the same progress block.
     */
    private static int progress_id = DialogProgress.getID();
    public static boolean sost = false;

    /**
     * Shared editor state: the dialog reads its saved options at creation and writes the query,
     * cursor, type, width and last match back into it for the next opening.
     */
    private HexValsEdit now_vals;
    private Context context;
    private EditText edit1, edit2;

    private CheckBox check3;
    private CheckBox check4;
    private LinearLayout replace_layout;
    /**
     * Set true just before a search starts and cleared by the progress block's cancel button; the
     * replace loop checks it on each pass, so cancelling stops a replace-all between writes.
     */
    private boolean SEARCH;

    /**
     * Keeps the query text and caret position so the next dialog built from the same now_vals
     * restores them.
     */
    public void on_save(){
       now_vals.find_str = (edit1.getText().toString());
        now_vals.find_cursor = (edit1.getSelectionStart());
    }

    /**
     * now_vals is set on a field, not passed in the arguments bundle, so a fragment the system
     * rebuilds gets null here and takes the dismiss branch in onCreateDialog.
     */
    public static DialogFind getInstance(HexValsEdit now_vals){
        DialogFind ex = new DialogFind();
        ex.now_vals = now_vals;
        return ex;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
        LayoutInflater inflater = ((FragmentActivity) context).getLayoutInflater();
        // Inflated with no parent because the AlertDialog takes ownership of the view through
        // setView.
        View view = inflater.inflate(R.layout.dialog_find, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Search");
        builder.setView(view);

        edit1 = view.findViewById(R.id.textEdit1);
        edit2 = view.findViewById(R.id.textEdit2);
        Spinner spiner1 = view.findViewById(R.id.spinner1);
        Spinner spiner2 = view.findViewById(R.id.spinner2);
        CheckBox check1 = view.findViewById(R.id.checkBox1);
        CheckBox check2 = view.findViewById(R.id.checkBox2);
        check3 = view.findViewById(R.id.checkBox3);
        check4 = view.findViewById(R.id.checkBox4);
        replace_layout = view.findViewById(R.id.layout_replace);



        // Without editor state nothing can be searched, so the dialog is dismissed instead of
        // being wired up.
        if (now_vals != null) {
            if (now_vals.find_str != null){
                edit1.setText(now_vals.find_str);
                // find_cursor was saved together with find_str, so it lies inside the restored
                // text.
                edit1.setSelection(now_vals.find_cursor);
            }


            check1.setChecked(now_vals.in_select);
            check2.setChecked(now_vals.back_search);

            // The item positions are the type codes used everywhere else: 0 hex fragment, 1
            // string, 2 hex, 3 decimal, 4 octal, 5 float, 6 double, matching the cases in search()
            // and in the spiner1 listener.
            String arr1[] = {"HEX Fragment","String","HEX Constant","DEC Constant","OCT Constant","Single precision","Double precision"};
            ArrayAdapter<String> spinnerArrayAdapter1 = new ArrayAdapter<String>(
                    context, android.R.layout.simple_spinner_item, arr1);
            spinnerArrayAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiner1.setAdapter(spinnerArrayAdapter1);

            String arr2[] = {"1 byte","2 byte","4 byte","8 byte"};
            ArrayAdapter<String> spinnerArrayAdapter2 = new ArrayAdapter<String>(
                    context, android.R.layout.simple_spinner_item, arr2);
            spinnerArrayAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiner2.setAdapter(spinnerArrayAdapter2);

            // Position 0 to 3 maps to a width of 1, 2, 4 or 8 bytes; the position itself is kept
            // in edit_val_bytes so the spinner can be restored.
            spiner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
                    switch (position) {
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
                    now_vals.edit_val_bytes = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // For fragments and strings the match length comes from the text itself, so the width
            // spinner is disabled; float and double force widths of 4 and 8 bytes and lock the
            // spinner.
            spiner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
                    switch (position) {
                        case 0:
                            spiner2.setEnabled(false);
                            break;
                        case 1:
                            spiner2.setEnabled(false);
                            break;
                        case 2:
                            spiner2.setEnabled(true);
                            break;
                        case 3:
                            spiner2.setEnabled(true);
                            break;
                        case 4:
                            spiner2.setEnabled(true);
                            break;
                        case 5:
                            spiner2.setSelection(2);
                            spiner2.setEnabled(false);
                            now_vals.edit_bytes = 4;
                            break;
                        case 6:
                            spiner2.setSelection(3);
                            spiner2.setEnabled(false);
                            now_vals.edit_bytes = 8;
                            break;
                    }
                    now_vals.edit_val_type = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // The listeners are attached first, so when they fire for these restored positions
            // they recompute edit_bytes from the saved choices.
            spiner1.setSelection(now_vals.edit_val_type);
            spiner2.setSelection(now_vals.edit_val_bytes);

            // One handler serves both buttons; the clicked button tells "Find" from "Find next".
            final View.OnClickListener searchListener = new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    // With no open file or an empty query the click does nothing, and no thread or
                    // progress block is started.
                    if (!now_vals.isFileOpened()){
                        return;
                    }
                    final String find_val = edit1.getText().toString();
                    final String replace_val = edit2.getText().toString();

                    if (find_val.isEmpty()){
                        return;
                    }
                    long start_search, stop_search;
                    // "In selection" limits the search to the selected bytes (the end sent is
                    // exclusive); otherwise the whole file is searched.
                    if (check1.isChecked()){
                        start_search = Math.min(now_vals.START_CHANGE, now_vals.STOP_CHANGE);
                        stop_search = Math.max(now_vals.START_CHANGE, now_vals.STOP_CHANGE) + 1;
                    }else{
                        start_search = 0;
                        stop_search = now_vals.FILE_SIZE;
                    }

                    final int back;
                    // 1 means search backwards; it is passed through to every HexValsEdit find
                    // call.
                    back = check2.isChecked() ? 1 : 0;

                    // "Find next" narrows the range at search_last: forward searches start there,
                    // and backward searches end there. For example, after a forward match at 100
                    // with edit_bytes 4, search_last is 104, so the next search begins at 104.
                    if (clicked.equals(((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE))){
                        if (back == 0){
                            start_search = now_vals.search_last;
                        }else{
                            stop_search = now_vals.search_last;
                        }
                    }

                    ((TemplateProgressActivity)context).showProgressBlk(progress_id, context, "Search...", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            now_vals.search_stop();
                            SEARCH = false;
                        }
                    });
                    // The dialog cannot be cancelled while the thread runs. The result and both
                    // error paths make it cancelable again.
                    setCancelable(false);

                    // спинер тип
                    final int type = spiner1.getSelectedItemPosition();
                    //чекбоксы
                    final boolean replace = check3.isChecked();
                    final boolean replace_all = check4.isChecked();

                    SEARCH = true;


                    on_save();

                    // Final copies, because the thread's anonymous Runnable can only capture
                    // effectively final locals.
                    final long start = start_search;
                    final long stop = stop_search;

                    // Searching and writing run off the UI thread; every view, toast and dialog
                    // change from here goes through runOnUiThread.
                    new Thread(new Runnable() {
                        public void run() {
                            try{
                                long result;
                                if (!replace) { // если просто поиск
                                    //вызываем поиск
                                    result = search(type, find_val, start, stop, back);

                                }else{  // если режим замены

                                    // The moving bound begins at the start of the range for a
                                    // forward pass or at its end for a backward pass.
                                    long last = back == 0 ? start : stop;

                                    // The replacement is converted once, with the same type as the
                                    // query. Any exception from this, or from a search, falls into
                                    // the catch below and ends as a "Wrong value" toast.
                                    byte bytes[] = DialogEdit.edit_string_to_bytes(now_vals, replace_val, type);

                                    int count, status;
                                    count = 0;
                                    status = 0;
                                    while (SEARCH){
                                        // если поиск обратный
                                        last = search(type, find_val, back == 0 ? last : start, back == 1 ? last : stop, back);
                                        // A negative result is either -1 for not found or an error
                                        // code, and either one ends the loop.
                                        if (last < 0) break;

                                        // записываем данные в файл
                                        status = now_vals.edit_bytes(bytes, last, bytes.length, false);

                                        // A negative status from the write ends the loop before
                                        // count is raised, so count holds only successful writes.
                                        if (status < 0) break;
                                        count++;

                                        // A single replace stops after its first write and keeps
                                        // last as the offset to select.
                                        if (!replace_all) break;
                                        // The next forward search starts after the bytes just written.
                                        if (back == 0) last += bytes.length;
                                    }
                                    // After a write error, the number of successful writes goes to
                                    // set_op_count before go_back, and the user is told every
                                    // change was undone; the dialog stays open and the success
                                    // path is skipped.
                                    if (status < 0){
                                        now_vals.set_op_count(count);
                                        now_vals.go_back();
                                        final int err = status;
                                        ((Activity)context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ((TemplateProgressActivity)context).hideProgressBlk(context, progress_id);
                                                setCancelable(true);
                                                InfoDialog.getInstance("Write error: "+ Errors.get_error_string(err)+"\nAll changes were undone", false).show(context);
                                            }
                                        });
                                        return;
                                    }else{
                                        // Replace-all reports how many writes were made, even 0
                                        // when nothing matched; a single replace reports the match
                                        // offset, or the negative search result, so on_find shows
                                        // the match or the failure.
                                        if (replace_all){
                                            if (count > 1){
                                                now_vals.set_op_count(count);
                                            }
                                            result = count;
                                        }else{
                                            result = last;
                                        }
                                    }
                                }
                                final long offset = result;

                                ((Activity)context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((TemplateProgressActivity)context).hideProgressBlk(context, progress_id);
                                        // The "in selection" and "backward" options are saved only
                                        // when the thread finishes without an exception.
                                        now_vals.in_select = check1.isChecked();
                                        now_vals.back_search = check2.isChecked();
                                        if (!replace) {
                                            on_find(offset, back);
                                        }else{
                                            if (replace_all) {
                                               InfoDialog.getInstance(Long.toString(offset) + " values have been replaced", false).show(context);
                                            } else {
                                                on_find(offset, back);
                                            }
                                            // Runs after any replace, so the viewer can redraw the
                                            // bytes that were written.
                                            listener.onUpdate();
                                        }
                                        // Any exception thrown while re-enabling cancel or
                                        // dismissing is ignored, so the result already shown is
                                        // not lost.
                                        try{
                                            setCancelable(true);
                                            dismiss();
                                        }catch (Exception ex){}
                                    }
                                });


                            }catch(final Exception ex){
                                ((Activity)context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((TemplateProgressActivity)context).hideProgressBlk(context, progress_id);
                                        try{
                                            setCancelable(true);
                                            dismiss();
                                        }catch (Exception ex){}

                                        // Any exception in the thread, such as a value that cannot
                                        // be parsed, ends here with the dialog closed.
                                        Toast.makeText(context,"Wrong value", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }).start();
                }
            };

            // Both builder buttons pass their own Button view to the shared handler so it can
            // compare it against BUTTON_NEGATIVE.
            builder.setPositiveButton("Find", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    searchListener.onClick(((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE));
                }
            });

            builder.setNegativeButton("Find next", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    searchListener.onClick(((AlertDialog)dialog).getButton(AlertDialog.BUTTON_NEGATIVE));
                }
            });

            // The replacement field is shown only while the replace box is ticked.
            check3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (check3.isChecked()){
                        replace_layout.setVisibility(View.VISIBLE);
                    }else{
                        replace_layout.setVisibility(View.GONE);
                    }
                }
            });

        } else {
            // A dialog is still built and returned below, because onCreateDialog must return one.
            dismiss();
        }
        AlertDialog dialog = builder.create();
        return dialog;
    }

    /**
     * Selects [result, result + edit_bytes) for a hit. search_last becomes the byte after the
     * match when searching forward, or the match start when searching backward, which is where
     * "Find next" resumes. A result of -1 shows "Not found"; any other negative value is shown as
     * an error code.
     */
    private void on_find(long result, int back){
        if (result >= 0){
            now_vals.search_last = back == 0 ? result + now_vals.edit_bytes : result;
            listener.onSelect(result, result+now_vals.edit_bytes);
        }else{
            if (result == -1){
                Toast.makeText(context,"Not found", Toast.LENGTH_SHORT).show();
            }else{
                InfoDialog.getInstance("Error: "+Errors.get_error_string((int)result), true).show(context);
            }
        }
    }

    /**
     * Sends the query to a HexValsEdit find method by type code and returns its offset or negative
     * code. Types 0 and 1 also set edit_bytes to the match length so the selection covers the
     * whole match; types 2 to 4 use the width chosen in the spinner.
     */
    private long search(int type, String val, long start, long stop, int back) throws Exception{
        switch (type) {
            case 0:
                // The width is the number of hex digits rounded up to whole bytes: "A1B" has 3
                // digits, which rounds to 4, giving 2 bytes.
                now_vals.edit_bytes = val.length();
                if (now_vals.edit_bytes % 2 != 0) now_vals.edit_bytes += 1;
                now_vals.edit_bytes /= 2;
                if (is_template(val)) {
                    return find_fragment_template(val, start, stop, back);
                } else {
                    byte bytes[] = DialogEdit.str_fragment_to_bytes(val);
                    return now_vals.findStr(bytes, start, stop, back);
                }
            case 1:
                // Here edit_bytes is set after the search, from the encoded length rather than the
                // character count.
                byte[] bytes = Encoding.getBytes(val);
                long result = now_vals.findStr(bytes, start, stop, back);
                now_vals.edit_bytes = bytes.length;
                return result;
            case 2:
                if (is_template(val)) {
                    return find_template(val, now_vals.edit_bytes, start, stop, back, false);
                }
                // The query is passed as text along with its radix (16, 10 or 8); parsing happens
                // in findValS.
                return now_vals.findValS(val, 16, now_vals.edit_bytes, start, stop, back);
            case 3:
                return now_vals.findValS(val, 10, now_vals.edit_bytes, start, stop, back);
            case 4:
                return now_vals.findValS(val, 8, now_vals.edit_bytes, start, stop, back);
            case 5:
                // Float and double queries are searched as their IEEE 754 bit patterns; text that
                // does not parse throws NumberFormatException, which the thread reports as "Wrong
                // value".
                return now_vals.findVal(Float.floatToIntBits(Float.valueOf(val)), now_vals.edit_bytes, start, stop, back);
            case 6:
                return now_vals.findVal(Double.doubleToLongBits(Double.valueOf(val)), now_vals.edit_bytes, start, stop, back);
            default:
                return -1;
        }
    }

    /**
     * A '?' anywhere in the text makes it a wildcard pattern, with one '?' standing for one hex
     * digit.
     */
    private boolean is_template(String text){
        return text.contains("?");
    }

    /**
     * Builds a value string and a mask string of equal length, one character per hex digit: '?'
     * becomes 0 in both, and any other digit is copied with mask f. For example, "A?3" is padded
     * to "0A?3", giving fragment "0A03" and mask "ff0f". Both strings are converted to bytes for
     * findStrTemplate.
     */
    public long find_fragment_template(String val, long start, long stop, int back){
        // текст из раздела hex
        String fragment;
        String temp = val;

        // длина
        int temp_len = temp.length();
        // корректируем
        if (temp_len % 2 != 0) {
            // The padding digit gets mask f, so the leading nibble of the first byte must be zero.
            temp = "0"+temp;
            temp_len += 1;
        }

        // переменные, в которые записываем результаты
        String mask = "";
        fragment = "";

        char ch;

        for (int i = 0; i < temp_len; i++) {
            ch = temp.charAt(i);
            if (ch == '?'){
                mask += "0";
                fragment += "0";
            }else{
                mask += "f";
                fragment += ch;
            }
        }

        return now_vals.findStrTemplate(DialogEdit.str_fragment_to_bytes(fragment),
                DialogEdit.str_fragment_to_bytes(mask), start, stop, back);
    }

    /**
     * Builds the same value and mask strings as find_fragment_template, but hands them to
     * findValTemplateS as text together with the byte width.
     */
    public long find_template(String val, int bytes, long start, long stop, int back, boolean hex_str) {
        // текст из раздела hex
        String fragment, mask;
        String temp = val;

        // длина
        int temp_len = temp.length();
        // корректируем
        if (temp_len % 2 != 0) {
            temp = "0"+temp;
            temp_len += 1;
        }

        // переменные, в которые записываем результаты
        mask = "";
        fragment = "";

        char ch;

        for (int i = 0; i < temp_len; i++) {
            ch = temp.charAt(i);
            if (ch == '?'){
                mask += "0";
                fragment += "0";
            }else{
                mask += "f";
                fragment += ch;
            }
        }

        // For numeric values the mask is filled on the left with 'f' up to bytes*2 digits, so
        // digits above the typed ones are compared rather than skipped. For example, "1?" at 2
        // bytes gives mask "f0", which is padded to "fff0"; the fragment stays "10".
        if (!hex_str){
            int len = mask.length();
            while (len < bytes*2){
                mask = "f"+mask;
                len += 1;
            }
        }
        return now_vals.findValTemplateS(fragment, mask, bytes, start, stop, back);
    }

    /**
     * onSelect receives the match start and the end as start plus edit_bytes; onUpdate is called
     * after any replace.
     */
    public interface OnSelectListener {
        void onSelect(long start, long stop);
        void onUpdate();
    }

    /**
     * Called without a null check on every result path, so it must be set before a search
     * finishes.
     */
    private OnSelectListener listener;

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }
}
