/*
 * Collects a search value, its interpretation mode, byte width, direction and range, then searches
 * the shared HexValsEdit on a background thread, optionally replacing one or every match. A click
 * on either button reads the widgets on the UI thread, shows a progress dialog and starts a worker
 * thread. The worker calls search(), which dispatches by mode to HexValsEdit finders or the
 * template helpers below. Results come back through runOnUiThread into on_find, an info dialog or
 * a toast, then both dialogs close and orientation is unlocked. The listener must be set before
 * any search finishes, and on_save stores the typed text that onCreate restores while
 * HexStaticVals.find_sost is still true.
 */
package com.zalneto.hexedit;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.zalneto.hexedit.hexviewer.Encoding;
import com.zalneto.hexedit.hexeditor.HexValsEdit;
import com.zalneto.hexedit.errors.Errors;

public class FindDialog extends Dialog{
	
	/**
	 * Shared editor state: this dialog reads and writes its search fields (find_str, edit_bytes,
	 * edit_val_type, search_last), and the worker thread uses it as well.
	 */
	private HexValsEdit now_vals;
	
	private EditText edit1, edit2;
	private CheckBox check3, check4;
	private LinearLayout replace_layout;
	
	private Context context;
	
	/**
	 * Created on the first search and reused for later ones.
	 */
	private ProgressDialog pd = null;
	/**
	 * Checked once per pass of the replace loop; the Stop button clears it, so a replace-all run
	 * ends after its current step.
	 */
	private boolean SEARCH;
	
	public FindDialog(Context context, HexValsEdit vals) {
		super(context);
		this.context = context;
		now_vals = vals;
	}

	/**
	 * Saves the typed text and cursor so that onCreate can put them back when find_sost is still
	 * true.
	 */
	public void on_save(){
		now_vals.find_str_save = edit1.getText().toString();
		now_vals.find_cursor = edit1.getSelectionStart();
	}
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow();
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_find_old);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        
        int width = Utils.get_dlg_width(context);
        getWindow().setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        
        edit1 = (EditText)findViewById(R.id.textEdit1);
        edit2 = (EditText)findViewById(R.id.textEdit2);
        Spinner spiner1 = (Spinner)findViewById(R.id.spinner1);
        Spinner spiner2 = (Spinner)findViewById(R.id.spinner2);
        
        CheckBox check1 = (CheckBox)findViewById(R.id.checkBox1);
        CheckBox check2 = (CheckBox)findViewById(R.id.checkBox2);
        check3 = (CheckBox)findViewById(R.id.checkBox3);
        check4 = (CheckBox)findViewById(R.id.checkBox4);
        Button button1 = (Button)findViewById(R.id.button1);
        Button button2 = (Button)findViewById(R.id.button2);
        replace_layout = (LinearLayout)findViewById(R.id.layout_replace);
        
        // Each button gets half the width minus 1 dp, for example (600 - 2) / 2 = 299 px when the
        // width is 600 px and 1 dp is 2 px.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((width-Utils.dp_to_px(context, 1))/2, LinearLayout.LayoutParams.WRAP_CONTENT);
        button1.setLayoutParams(params);
        button2.setLayoutParams(params);
        
        // Only themes 0 and 1 restyle the buttons and separators; any other value keeps the layout
        // defaults.
        switch(HexStaticVals.theme){
        	case 0:
        		button1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector));
        		button2.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector));        		
        		findViewById(R.id.buttons_separator).setBackgroundColor(0xFF333333);
        		findViewById(R.id.header_separator).setBackgroundColor(0xFF333333);
        		break;
    		case 1:
    			button1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector_dark));
        		button2.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector_dark));        		
        		findViewById(R.id.buttons_separator).setBackgroundColor(0xFFBABABA);
        		findViewById(R.id.header_separator).setBackgroundColor(0xFFBABABA);
		        break;
        }
        
        edit1.setText(now_vals.find_str);
        check1.setChecked(now_vals.in_select);
        check2.setChecked(now_vals.back_search);
        
        // The positions here are the mode numbers that search() switches on, so the order must
        // stay the same as its cases.
        String[] vals = {"HEX Fragment", "String", "HEX Constant", "DEC Constant", "OCT Constant", "Single precision", "Double precision"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, vals);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spiner1.setAdapter(adapter);
        
        // Positions 0 to 3 map to widths of 1, 2, 4 and 8 bytes in the listener below.
        String[] vals2 = {"1 byte", "2 byte", "4 byte", "8 byte"};
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, vals2);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spiner2.setAdapter(adapter2);
        
        spiner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position,long arg3) {
				switch(position){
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
			public void onNothingSelected(AdapterView<?> arg0) {				
			}
        });
        
        spiner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// The fragment and string modes take their length from the input, so the width
				// spinner is disabled; single and double precision force widths of 4 and 8 bytes.
				switch(position){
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
					// Selecting position 2 also lets the width listener record edit_val_bytes as
					// 2; edit_bytes is set directly on the next lines as well.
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
				// Double precision is never stored, so edit_val_type keeps its earlier value, and
				// the next opening does not come back to mode 6.
				if (position != 6)				
					now_vals.edit_val_type = position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {				
			}
        });
        // These selections run the listeners above, which reapply edit_bytes and the enabled state
        // of the width spinner.
        spiner1.setSelection(now_vals.edit_val_type);
        spiner2.setSelection(now_vals.edit_val_bytes);
        
        View.OnClickListener l = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Does nothing when no file is open or the search text is empty.
				if (!now_vals.isFileOpened())
					return;
				
				final String str = edit1.getText().toString();
				final String str2 = edit2.getText().toString();
				
				if (str.isEmpty())
					return;
				
				now_vals.find_str = str;
								
				// The default range is the whole file; the in-selection box narrows it to
				// START_CHANGE..STOP_CHANGE.
				long start = 0, stop = now_vals.FILE_SIZE;
				
				if (check1.isChecked()) {
					start = now_vals.START_CHANGE;
					stop = now_vals.STOP_CHANGE;
				}
				int back_flag = 0;
				if (check2.isChecked())
					back_flag = 1;		
				
				// button2 continues from search_last: forward it becomes the new start, backward
				// the new stop. For example, a forward hit at 100 with edit_bytes 4 sets
				// search_last to 104, so the next forward search begins at 104.
				if (v.equals(button2))
				{
					if (back_flag == 0)
						start = now_vals.search_last;
					else
						stop = now_vals.search_last;
				}
				
				((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
				
				if (pd == null)
					pd = new ProgressDialog(context);
				pd.setMessage("Search...");
				pd.setCancelable(false);
	            pd.setButton(ProgressDialog.BUTTON_NEGATIVE, "Stop", new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {						
					}
				});
	            pd.show();
	            pd.getButton(ProgressDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						now_vals.search_stop();
						SEARCH = false;
					}
				});
	            
	            // Blocks cancelling this dialog while the worker runs; every UI callback below
	            // turns it back on.
	            setCancelable(false);
	            
	            // Widget values are copied into finals on the UI thread before the worker starts,
	            // so the worker never reads views.
	            final long start_l = start, stop_l = stop;
	            final int back = back_flag;
	            final int pos = spiner1.getSelectedItemPosition();
	            final boolean replace = check3.isChecked();
                final boolean replace_all = check4.isChecked();
	            
	            // Set before the thread starts, so the replace loop runs at least once unless Stop
	            // was already pressed.
	            SEARCH = true;
	            new Thread(new Runnable() {
					@Override
					public void run() {
						now_vals.find_str = str;
						
						try{
							long r = 0;
		                    if (replace) {
                                int count = 0;
		                        long offset = 0;
                                // A forward pass starts at the range start and a backward pass at
                                // the range end.
                                if (back == 0)
                                    offset = start_l;
                                else
                                    offset = stop_l;
                                int err = 0;
		                        
		                        // The replacement is converted with the same mode as the search
		                        // text; an exception here reaches the catch below and shows "Wrong
		                        // value".
		                        byte[] replace_bytes = EditDialog.edit_string_to_bytes(now_vals, str2, pos);
		                        // A forward pass resumes after the bytes just written. Without
		                        // replace_all, the loop stops after the first write.
		                        while(SEARCH){
		                            // Going backward, each new search ends at the previous hit's
		                            // offset, so the next match must lie before it.
		                            if (back == 0)
		                                offset = search(pos, str, offset, stop_l, back);
		                            else
		                                offset = search(pos, str, start_l, offset, back);
		                            // A negative result is either -1 for not found or an error
		                            // code; both end the loop. In single-replace mode that value
		                            // later reaches on_find.
		                            if (offset < 0)
		                                break;
		                        
		                            err = now_vals.edit_bytes(replace_bytes, offset, replace_bytes.length, false);
		                            // A failed write ends the loop with count holding the
		                            // successful writes, which are then undone below.
		                            if (err < 0)
		                                break;
		                            
		                            count++;
		                            if (!replace_all)
                                        break;
		                            // For example, a hit at 10 with a 2-byte replacement resumes
		                            // at 12, so the written bytes are not matched again; backward
		                            // needs no step because the stop already moved.
		                            if (back == 0)
		                                offset += replace_bytes.length;
		                        }
		                        
		                        if (err < 0){
		                        	// count is passed before go_back(), and the message reports
		                        	// that all of these changes were undone.
		                        	now_vals.set_op_count(count);
		                        	now_vals.go_back();
		                        	
		                        	final int err_ = err;
			                        ((Activity)context).runOnUiThread(new Runnable(){
										@Override
										public void run() {
											try {
												pd.setCancelable(true);
												pd.dismiss();
											} catch (java.lang.Exception e) { }
											setCancelable(true);
											((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
											new InfoDialog(context, "Write error: " + Errors.get_error_string(err_) + "\nAll changes were undone", false).show();
										}
			                        });
			                        return;	                        	
		                        }	                        
		                        	
		                        // Replace-all reports how many values were replaced and groups the
		                        // writes when there is more than one; a single replace reports the
		                        // offset so that the match can be selected.
		                        if (replace_all){
		                            if (count > 1)
                                        now_vals.set_op_count(count);
		                            r = count;
		                        }
		                        else
		                            r = offset;
		                    }
		                    else
		                        r = search(pos, str, start_l, stop_l, back);
							
							final long 	found = r;
	                        
	                        ((Activity)context).runOnUiThread(new Runnable(){
								@Override
								public void run() {
									try {
					                	pd.setCancelable(true);
					                	pd.dismiss();	
									} catch (java.lang.Exception e) { }
		                            
			                        // The checkbox states are remembered only after a search
			                        // completes.
			                        now_vals.in_select = check1.isChecked();
			                        now_vals.back_search = check2.isChecked();
			                        
			                        if (!replace) {
			                            on_find(found, back);
			                        }
			                        else {
			                            if (replace_all)
			                            {
			                            	new InfoDialog(context, Long.toString(found) + " values have been replaced", false).show();
			                            }
			                            else
			                                on_find(found, back);
			                            // After any replace, the listener is asked to refresh the
			                            // display.
			                            listener.onUpdate();
			                        }			           
			                        
			                        try{
			                        	setCancelable(true);
			                        	// Dismissing runs the dismiss listener, which clears
			                        	// find_sost.
			                        	dismiss();
									}catch(java.lang.Exception e){}
			                        ((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
								}
	                        });
						}
						catch(java.lang.Exception e){
							((Activity)context).runOnUiThread(new Runnable(){
								@Override
								public void run() {
		                			pd.setCancelable(true);
		                        	pd.dismiss();
		                        	try{
		                        		setCancelable(true);
			                        	dismiss();
		                        	}catch(Exception e){}
		                        	Toast.makeText(context, "Wrong value", Toast.LENGTH_SHORT).show();
			                        ((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
								}
	                        });
						}
					}
				}).start();
			}
        };
        
        button1.setOnClickListener(l);
        button2.setOnClickListener(l);
        
        check3.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// The replacement field is shown only while the replace box is checked.
				if (check3.isChecked())
					replace_layout.setVisibility(LinearLayout.VISIBLE);
				else
					replace_layout.setVisibility(LinearLayout.GONE);
			}        	
        });
        
        //если нажал на кнопку системную, то сохраненные данные уже не нужны
        setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface arg0) {
				HexStaticVals.find_sost = false;				
			} 
        });
        
        //если нажал на кнопку отдельную, то сохраненные данные уже не нужны
        setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface arg0) {
				HexStaticVals.find_sost = false;				
			}        	
        });
        
        // A true flag means an earlier instance closed without cancel or dismiss, so its saved
        // text and cursor replace find_str; the flag is then set for this instance.
        if (HexStaticVals.find_sost){
        	edit1.setText(now_vals.find_str_save);
        	edit1.setSelection(now_vals.find_cursor);
        }
        HexStaticVals.find_sost = true;
	}
	
	/**
	 * A hit stores where the next search resumes and selects [offset, offset + edit_bytes); -1
	 * shows "Not found"; any other negative value is an error code. For example, a backward hit at
	 * 200 sets search_last to 200, so the next backward search stops there.
	 */
	private void on_find(long offset, int back){
        if (offset >= 0)
        {   //запоминаем позицию для продолжения поиска и выделяем найденное
            now_vals.search_last = (back == 0 ? now_vals.edit_bytes + offset : offset);
            
            listener.onSelect(offset, now_vals.edit_bytes + offset);            
        }
        else if (offset == -1)
        {
        	Toast.makeText(context, "Not found", Toast.LENGTH_SHORT).show();
        }
        else{
        	new InfoDialog(context, "Error: " + Errors.get_error_string((int)offset), true).show();
        }
    }
	
	//поиск искомого значения
    private long search(int mode, String str, long start, long stop, int back) throws Exception
    {
        // Each mode sets edit_bytes to the match length that on_find uses for the selection; a
        // mode outside 0 to 6 returns -1.
        long ret = -1;
        
        switch(mode)
        {   //смотрим, какой действие подразумевается для искомого значения
            case 0:                        
            	// The hex length is rounded up to whole bytes: "ABC" has 3 digits, becomes 4, then
            	// 2 bytes.
            	now_vals.edit_bytes = str.length();
            	if (now_vals.edit_bytes % 2 != 0)
            		now_vals.edit_bytes++;
            	now_vals.edit_bytes/=2;            	
            	if (is_template(str)) //поиск фрагмента с шаблоном                
                    ret = find_fragment_template(str, start, stop, back);            	
                else                
                    ret = now_vals.findStr(EditDialog.str_fragment_to_bytes(str), start, stop, back);                
                break;
            case 1:
            	// The string is converted by Encoding and its byte count becomes the match length.
            	byte[] b = Encoding.getBytes(str);
            	ret = now_vals.findStr(b, start, stop, back);
            	now_vals.edit_bytes = b.length;
                break;
            // Only the hex constant mode accepts '?' wildcards; decimal and octal text is passed
            // to findValS as typed.
            case 2:
                //поиск образа в 16-ном (ASCII коде)
                //смотрим на количество байт, с которыми ведем поиск (8 байт значение поиска - 16 ASCII символа)      
            	if (is_template(str))
            		ret = find_template(str, now_vals.edit_bytes, start, stop, back, false);
            	else            		
            		ret = now_vals.findValS(str, 16, now_vals.edit_bytes, start, stop, back);
                break;
            case 3:
                //поиск образа в 10-ном (ASCII коде)
                ret = now_vals.findValS(str, 10, now_vals.edit_bytes, start, stop, back);
                break;
            case 4:
                //поиск образа в 8-ном (ASCII коде)
                //смотрим на количество байт, с которыми ведем поиск (8 байт значение поиска - 22 ASCII символа)
            	ret = now_vals.findValS(str, 8, now_vals.edit_bytes, start, stop, back);
                break;   
            // The text is parsed and its raw bits are searched using the width the spinner set (4
            // for float, 8 for double); a parse failure propagates to the worker's catch.
            case 5:
            	//поиск образа SP
            	ret = now_vals.findVal(Float.floatToIntBits(Float.valueOf(str)), now_vals.edit_bytes, start, stop, back);
                break;
            case 6:
                //поиск образа DP
            	ret = now_vals.findVal(Double.doubleToLongBits(Double.valueOf(str)), now_vals.edit_bytes, start, stop, back);
                break;
        }        
        return ret;
    }
    
    private boolean is_template(String str){
    	// Any '?' in the text makes it a template.
    	if (str.contains("?"))
    		return true;
    	return false;
    }
    
    //поиск по шаблону
    public long find_fragment_template(String str, long start, long stop, int back){
    	// An odd length gets a leading '0'. Each '?' gives mask digit 0 and value digit 0, and
    	// every other digit gives mask f: "A?3" becomes "0A?3", with value "0A03" and mask "ff0f".
    	int len = str.length();
    	String val = "", masc = "";
    	if (len % 2 != 0)
        {
        	str = "0" + str;
        	len++;
        }
        
        for (int i=0; i < len; i++)
        {
        	if (str.charAt(i) == '?')
            {
                masc += "0";
                val += "0";
            }
            else
            {
                masc += "f";
                val += str.charAt(i);
            }
        }
        
        return now_vals.findStrTemplate(EditDialog.str_fragment_to_bytes(val), EditDialog.str_fragment_to_bytes(masc), start, stop, back);
    }
    
    //поиск образа по шаблону
    public long find_template(String str, int count, long start, long stop, int back, boolean fragment){
    	int len = str.length();
    	String val = "", masc = "";
    	if (len % 2 != 0)
    	{
    		str = "0" + str;
    		len++;    		
    	}    	
    	
    	for (int i=0; i < len; i++)
    	{
    		if (str.charAt(i) == '?')
    		{
    			masc += "0";
    			val += "0";
    		}
    		else
    		{
    			masc += "f";
    			val += str.charAt(i);
    		}
    	}
    	
    	// For a value, the mask is padded on the left with 'f' to count*2 hex digits while the
    	// value string is not padded. For example, "1?" with count 2 gives mask "f0", which
    	// becomes "fff0".
    	if (!fragment)
    		for (int i=masc.length(); i < count*2; i++)
    			masc = "f" + masc;
    	
		return now_vals.findValTemplateS(val, masc, count, start, stop, back);
    }
    
    //слушатель при выборе смещения при поиске
    public interface OnSelectListener{
    	/**
    	 * Called after any replace so the view can show the changed bytes.
    	 */
    	public void onUpdate();
    	/**
    	 * Receives the bounds [start, stop) of the matched bytes.
    	 */
    	public void onSelect(long start, long stop); 
    }
    
    /**
     * Used without a null check, so it must be set before a search finishes.
     */
    private OnSelectListener listener;
    
    public void setOnSelectListener(OnSelectListener l){
    	listener = l;
    }
}
