/*
 * Adds editing on top of the hex viewer fragment, working on the value object of the shown tab,
 * which `showTab` stores in `now_vals`. Arrow keys move a cursor or extend a selection held in
 * that object's START_CHANGE/STOP_CHANGE fields. Copy, cut, paste, fill, insert, truncate,
 * roll-back and save all read that selection and run the file operation on a new thread behind a
 * blocking progress indicator. The UI thread then hides the indicator, shows an error dialog for a
 * failed result and redraws through `showTab`. `copy` fills the shared buffer
 * `HexStaticVals.CLIPBORD`, which paste later reads, so a copy must come before a paste.
 */
package com.zalneto.hexedit.hexeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalneto.hexedit.HexStaticVals;
import com.zalneto.hexedit.R;
import com.zalneto.hexedit.Utils;
import com.zalneto.hexedit.dialogs.DialogProgress;
import com.zalneto.hexedit.dialogs.InfoDialog;
import com.zalneto.hexedit.dialogs.MyDialogFragment;
import com.zalneto.hexedit.dialogs.TemplateProgressActivity;
import com.zalneto.hexedit.errors.Errors;
import com.zalneto.hexedit.hexviewer.Encoding;
import com.zalneto.hexedit.hexviewer.HexFragmentSimple;
import com.zalneto.hexedit.hexviewer.HexFragmentViewer;

import java.util.Arrays;

public class HexFragmentEditor extends HexFragmentViewer {
	/**
	 * One progress id, taken once when the class loads, is shared by every instance and by every
	 * show/hide pair in this class.
	 */
	private static int progress_id=DialogProgress.getID();
	
	/**
	 * The tab currently on screen; it is set by `showTab`, and every action below reads the cursor
	 * and selection from it, which is why most of them check it against null first.
	 */
	public HexValsEdit now_vals;
	
	@Override
	public HexValsEdit getNowVals(){return now_vals;}
	
	@Override
	public HexValsEdit creatTab(String fname){
		// Listeners are attached before `init()` is called on the new value object, and the object
		// is returned without being shown.
		HexValsEdit vals=new HexValsEdit(fname);
		setValsListeners(vals);
		vals.init();
		return vals;
	}
	
	public void showTab(HexValsEdit vals){
		// `now_vals` is recorded before the parent draws, so the key handler and the menu actions
		// act on the tab that is visible.
		now_vals=vals;
		super.showTab(vals);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	@Override
	public View onCreateView(LayoutInflater in, ViewGroup container, Bundle savedInstanceState) {
		View view=super.onCreateView(in, container, savedInstanceState);
		
		// Only key-down events are handled. With Ctrl held, the key's display label picks copy,
		// cut, paste or roll-back; any other key goes to `keyboardEnter`. The four arrow keys are
		// consumed by returning true, so focus does not also move away from the view, even for
		// Ctrl+arrow, which does not move the cursor. All other keys return false.
		hexView.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction()==KeyEvent.ACTION_DOWN){
					if(event.isCtrlPressed()){
						switch(event.getDisplayLabel()){
						case 'C':
							copy();
							break;
						case 'X':
							cut();
							break;
						case 'V':
				    		paste();
				    		break;
						case 'Z':
				    		go_back();
				    		break;
						}
					} else {
						keyboardEnter(keyCode,event);
					}
					switch(keyCode){
					case KeyEvent.KEYCODE_DPAD_DOWN:
					case KeyEvent.KEYCODE_DPAD_UP:
					case KeyEvent.KEYCODE_DPAD_LEFT:
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						return true;
					}
				}
				return false;
			}
		});
		
		// Any change of selection invalidates the options menu, so menu items that depend on the
		// selection are prepared again.
		super.setOnSelectListener(new HexFragmentSimple.OnSelectListener(){
			@Override
			public void onSelect(boolean sel, long start, long stop){
				((Activity)context).invalidateOptionsMenu();
			}
		});
        
        return view;
    }
	
	/*
	 * Keyboard control: cursor movement and selection with the arrow keys
	 */
	public void keyboardEnter(int keyCode, KeyEvent event){
		// `w_col` acts as the row stride (Down moves by `w_col`), and `w_col*h_col` as the number
		// of bytes in the visible window.
		int w_col=hexView.get_w_col();
		int h_col=hexView.get_h_col();
		boolean push_up=false;
		if(keyCode==KeyEvent.KEYCODE_DPAD_DOWN || keyCode==KeyEvent.KEYCODE_DPAD_UP ||
				keyCode==KeyEvent.KEYCODE_DPAD_RIGHT || keyCode==KeyEvent.KEYCODE_DPAD_LEFT){
			// With no cursor yet, the start is placed near the middle of the window. For example,
			// with NOW_POS=0, `w_col`=16 and `h_col`=20 it becomes 0+160-8-1=151, and the pressed
			// key then moves it from there.
			if(!now_vals.CHANGE)
				now_vals.START_CHANGE=now_vals.NOW_POS+(w_col*h_col)/2-w_col/2-1;
			
			// Shift extends the selection: Down and Right grow the end, while Up and Left pull the
			// start back, never below zero. `push_up` marks that the start edge moved, so
			// scrolling follows the start instead of the end.
			if(event.isShiftPressed()){
				switch(keyCode){
				case KeyEvent.KEYCODE_DPAD_DOWN:
					now_vals.CHANGE=true;
					now_vals.STOP_CHANGE+=w_col;
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
					now_vals.CHANGE=true;
					if(now_vals.START_CHANGE>=w_col)
						now_vals.START_CHANGE-=w_col;
					push_up=true;
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					now_vals.CHANGE=true;
					now_vals.STOP_CHANGE++;
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					now_vals.CHANGE=true;
					if(now_vals.START_CHANGE>=1)
						now_vals.START_CHANGE--;
					push_up=true;
					break;
				default:
					break;
				}
				
				// Keeps START_CHANGE <= STOP_CHANGE, for instance when the start has just been
				// placed past an older end value.
				if(now_vals.STOP_CHANGE<now_vals.START_CHANGE){
					long temp=now_vals.START_CHANGE;
					now_vals.START_CHANGE=now_vals.STOP_CHANGE;
					now_vals.STOP_CHANGE=temp;
				}
				
				// Scrolls one step when the edge that moved leaves the window [NOW_POS,
				// NOW_POS+`w_col*h_col`). For example, with NOW_POS=0 and a 320-byte window, an
				// end of 320 scrolls down, and a start below NOW_POS scrolls up.
				if(push_up){
					if(now_vals.START_CHANGE-now_vals.NOW_POS>=w_col*h_col)
						hexView.scrollDown(1);
					else if(now_vals.START_CHANGE<now_vals.NOW_POS)
						hexView.scrollUp(1);
				} else {
					if(now_vals.STOP_CHANGE-now_vals.NOW_POS>=w_col*h_col)
						hexView.scrollDown(1);
					else if(now_vals.STOP_CHANGE<now_vals.NOW_POS)
						hexView.scrollUp(1);
				}
				
			} else {
				// Without Shift, the cursor moves as a single byte: only the start changes, Up and
				// Left stop at zero, and Down and Right have no upper bound here.
				switch(keyCode){
				case KeyEvent.KEYCODE_DPAD_DOWN:
					now_vals.CHANGE=true;
					now_vals.START_CHANGE+=w_col;
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
					now_vals.CHANGE=true;
					if(now_vals.START_CHANGE>=w_col)
						now_vals.START_CHANGE-=w_col;
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					now_vals.CHANGE=true;
					now_vals.START_CHANGE++;
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					now_vals.CHANGE=true;
					if(now_vals.START_CHANGE>=1)
						now_vals.START_CHANGE--;
					break;
				default:
					break;
				}
				
				// Collapses the selection to the cursor byte, so any earlier range is dropped on a
				// plain arrow press.
				now_vals.STOP_CHANGE=now_vals.START_CHANGE;
				
				if(now_vals.START_CHANGE-now_vals.NOW_POS>=w_col*h_col)
					hexView.scrollDown(1);
				else if(now_vals.START_CHANGE<now_vals.NOW_POS)
					hexView.scrollUp(1);
			}
			
			// Redraws through the parent directly, because `now_vals` is already the shown tab.
			super.showTab(now_vals);
		}
	}
	
	/*
	 * Selection
	 */
	public void show_select_dialog(){
		final Dialog dialog=new Dialog(context);
		dialog.getWindow();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_select);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		
		final Button button=(Button)dialog.findViewById(R.id.button1);
		
		final EditText edit1=(EditText)dialog.findViewById(R.id.editText1);
		final EditText edit2=(EditText)dialog.findViewById(R.id.editText2);
		
		// Prefills the lower and higher ends in hex whatever their order; for example, START 0x20
		// and STOP 0x10 give "10" and "20".
		edit1.setText(Long.toString(Math.min(now_vals.START_CHANGE, now_vals.STOP_CHANGE),16));
		edit2.setText(Long.toString(Math.max(now_vals.START_CHANGE, now_vals.STOP_CHANGE),16));
		
		int font_size=0,dlg_width;
		
		// Text size and field width depend on the device class, and unknown classes get the phone
		// values.
		switch(HexStaticVals.device){
		case HexStaticVals.DEV_PHONE:
			font_size=15;
			dlg_width=100;
			break;
		case HexStaticVals.DEV_TABLE:
			font_size=18;
			dlg_width=150;
			break;
		default:
			font_size=15;
			dlg_width=100;
		}
		
		edit1.setTextSize(TypedValue.COMPLEX_UNIT_SP,font_size);
		edit1.getLayoutParams().width=Utils.dp_to_px(context, dlg_width);
		
		edit2.setTextSize(TypedValue.COMPLEX_UNIT_SP,font_size);
		edit2.getLayoutParams().width=Utils.dp_to_px(context, dlg_width);
		
		button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
            	try {
        			String string1=edit1.getText().toString();
        			String string2=edit2.getText().toString();
        			
        			// `Long.parseLong` in base 16 throws on empty or non-hex text. The catch turns
        			// that into a toast and leaves the dialog open, because `cancel` is only
        			// reached on success.
        			long s1=Long.parseLong(string1, 16);
        			long s2=Long.parseLong(string2, 16);
        			
        			// Either order is accepted; entering "ff" and "10" selects 0x10..0xff and
        			// scrolls to it.
        			long start=Math.min(s1, s2);
        			long stop=Math.max(s1, s2);
        			
        			setSelection(true, start, stop);
					
					goToSelection();
        			
        			dialog.cancel();
        		} catch(Exception e){
        			Toast.makeText(context,"Incorrect address",Toast.LENGTH_SHORT).show();
        		}
            }
		});
		
        dialog.show();
	}
	
	/*
	 * OTHER
	 */
	public void save(){
    	// Saving needs a confirmation first. Ok writes on a new thread and then, on the UI thread,
    	// calls `clear()` when the result is exactly 0, or shows an error for any other value.
    	// Unlike the other actions, which only treat negative results as errors, any nonzero
    	// result counts as failure here. The tab is redrawn in both cases.
    	MyDialogFragment df=new MyDialogFragment();
    	df.setDialogCreator(new MyDialogFragment.OnCreateDialog(){
    		@Override
    		public Dialog onCreateDialog(){
    			AlertDialog.Builder builder=new AlertDialog.Builder(context);
    	    	builder.setTitle("Are you sure want to save changes?");
    	    	builder.setMessage("Please note: you can not roll back changes after saving!");
    	    	builder.setPositiveButton("Ok",new DialogInterface.OnClickListener(){
    	    		@Override
    	    		public void onClick(DialogInterface arg0, int arg1){
    	    			((TemplateProgressActivity)context).showProgressBlk(progress_id,context,"Save...");
    	    			
    	    			// The write runs off the UI thread, and all dialog, toast and redraw work
    	    			// is posted back with `runOnUiThread`, because views may only be touched
    	    			// on the main thread.
    	    			new Thread(new Runnable(){
    	    				@Override
    	    				public void run(){
    	    					final int save_result=now_vals.save();
    	    					
    	    					((Activity)context).runOnUiThread(new Runnable(){
    	    		        		@Override
    	    		        		public void run(){
    	    		        			((TemplateProgressActivity)context).hideProgressBlk(context,progress_id);
    	    		        			
    	    		        			if(save_result==0){
    	    		        				now_vals.clear();
    	    		        				Toast.makeText(context, "Successful", Toast.LENGTH_SHORT).show();
    	    		        			} else
    	    		        				InfoDialog.getInstance("Error: "+Errors.get_error_string(save_result), true).show(context);
    	    		        			
    	    		        			showTab(now_vals);
    	    		        		}
    	    		        	});
    	    				}
    	    			}).start();
    	    		}
    	    	});
    	    	builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener(){
    	    		@Override
    	    		public void onClick(DialogInterface arg0, int arg1) {}
    	    	});
    	    	
    	    	return builder.create();
    		}
    	});
    	
    	df.show(context);
    }
	
	/**
	 * Rolls back the last edit operation
	 */
	public void go_back(){
		// Rolls back one step through `go_back` on the values. It does nothing, not even showing
		// progress, when no tab or file is open, and a negative result is shown as an error.
		if(now_vals!=null && now_vals.isFileOpened()){
			((TemplateProgressActivity)context).showProgressBlk(progress_id,context,"Roll back...");
			new Thread(new Runnable(){
				@Override
				public void run(){
					final int result=now_vals.go_back();
					
			    	((Activity)context).runOnUiThread(new Runnable(){
			    		@Override
			    		public void run(){
			    			((TemplateProgressActivity)context).hideProgressBlk(context,progress_id);
			    			
			    			if(result<0)
				    			InfoDialog.getInstance("Error: "+Errors.get_error_string(result), true).show(context);
			    			
			    			showTab(now_vals);
			    		}
			    	});
				}
			}).start();
		}
	}
	
	/**
	 * Changes the file length so that it ends at the start of the selection
	 */
	public void cut_file(){
		// Uses the lower end of the selection as the new length. For example, a selection of
		// 0x100..0x1ff calls `edit_length(0x100)`.
		cut_file(Math.min(now_vals.START_CHANGE,now_vals.STOP_CHANGE));
	}
	
	private void cut_file(final long new_start){
		// Runs `edit_length` on a new thread, reports a negative result, then redraws.
		if(now_vals!=null && now_vals.isFileOpened()){
			((TemplateProgressActivity)context).showProgressBlk(progress_id,context,"Edit...");
			new Thread(new Runnable(){
				@Override
				public void run(){
					final int result=now_vals.edit_length(new_start);
					
			    	((Activity)context).runOnUiThread(new Runnable(){
			    		@Override
			    		public void run(){
			    			((TemplateProgressActivity)context).hideProgressBlk(context,progress_id);
			    			
			    			if(result<0)
				    			InfoDialog.getInstance("Error: "+Errors.get_error_string(result), true).show(context);
			    			
			    			showTab(now_vals);
			    		}
			    	});
				}
			}).start();
		}
	}
	
	/**
	 * Returns false when nothing was copied into the app buffer.
	 */
	public boolean copy(){
		if(now_vals!=null && now_vals.isFileOpened()){
			// The length counts both ends; START 0x10 and STOP 0x1f give 16 bytes.
			long start=Math.min(now_vals.START_CHANGE, now_vals.STOP_CHANGE);
	    	long length=Math.max(now_vals.START_CHANGE, now_vals.STOP_CHANGE)-start+1;
	    	
	    	// The 65536-byte cap is checked before the buffer is allocated, so the cast to int
	    	// below always fits.
	    	if(length>65536){
	    		InfoDialog.getInstance("Block larger than 0x10000 cannot be copied", false).show(context);
	    		return false;
	    	}
			
	    	HexStaticVals.CLIPBORD=new byte[(int)length];
	    	// The shared buffer is replaced and filled from the file; paste later writes exactly
	    	// this array.
	    	int res=now_vals.read(HexStaticVals.CLIPBORD, start, HexStaticVals.CLIPBORD.length);
	    	
	    	if(res<0){
	    		InfoDialog.getInstance("Error: "+Errors.get_error_string(res), true).show(context);
	    		return false;
	    	}
	    	
	    	byte[] CLIPBORD=HexStaticVals.CLIPBORD;
	    	
	    	// Setting `when_copy`: 0 puts the numbers separated by spaces on the clipboard, 1 puts
	    	// them run together, 2 puts decoded text, 3 puts one char per byte value, and 4 leaves
	    	// the system clipboard untouched.
	    	int when_copy=mSettings.getInt("when_copy", 0);
	    	
	    	if(when_copy!=4){
				// The app buffer is already filled at this point, so true is still returned, and
				// cut goes on to remove the block even though no clipboard text is produced.
				if(length-1>16384){
					InfoDialog.getInstance("Block larger than 0x4000 will not available in the clipboard as text\n"+
											"You can change the option \""+
											"Settings->Other options->When Copy\" to "+
											"\"Nothing to the clipboard\" and copy data to app buffer only",false)
											.show(context);
					return true;
				}
				
				StringBuilder builder=new StringBuilder();
				
				for(int i=0;i<length;i++){
					String basic_str=null;
					if(when_copy==0 || when_copy==1){
						// `mode_dec_hex` picks the number format for modes 0 and 1: 0 is hex, 1 is
						// decimal, 2 is octal, and any other value adds empty text.
						if(mode_dec_hex==0)
							basic_str=to_hex_char(CLIPBORD[i]);
						else if(mode_dec_hex==1)
							basic_str=to_dec_oct_char(CLIPBORD[i], 10);
						else if(mode_dec_hex==2)
							basic_str=to_dec_oct_char(CLIPBORD[i], 8);
						else
							basic_str="";
					}
					
					if(when_copy==0)
						builder.append(basic_str+" ");
					else if(when_copy==1)
						builder.append(basic_str);
					else if(when_copy==2){
						// Each step decodes encoding_bytes bytes, keeps the first char, and skips
						// the rest of that group; an odd trailing byte is dropped.
						if(i+Encoding.encoding_bytes>length) break;
						byte[] b=new byte[Encoding.encoding_bytes];
						System.arraycopy(CLIPBORD, i, b, 0, b.length);
						String s=Encoding.getString(b,0,b.length);
						builder.append(s.charAt(0));
						i+=Encoding.encoding_bytes-1;
					} else if(when_copy==3)
						builder.append((char)(CLIPBORD[i]&0xFF));
				}
				
				// A failing system clipboard is ignored, so the copy into the app buffer still
				// counts as a success.
				try {
					ClipboardManager clipboard=(ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(builder.toString());
				} catch(RuntimeException e){
					
				}
	    	}
	    	return true;
		}
		return false;
	}
	
	/**
	 * `how_cut` 0 deletes the selected block and 1 overwrites it with zeros; `to_clip` copies it
	 * first.
	 */
	private void cut(int how_cut, boolean to_clip){
		// Nothing is removed when the copy failed.
		if(to_clip && !copy())
			return;
		
    	final long start=Math.min(now_vals.START_CHANGE,now_vals.STOP_CHANGE);
    	final long stop=Math.max(now_vals.START_CHANGE, now_vals.STOP_CHANGE);
    	
    	if(how_cut==0){
    		// A FILE_SIZE of `Long.MAX_VALUE` is treated as an unknown size, and deletion is
    		// refused then.
    		if(now_vals.FILE_SIZE==Long.MAX_VALUE){
    			show_msg("Unknown file size");
    			return;
    		}
    		
        	delete(start,stop);
    		
    	} else if(how_cut==1){
        	// The size counts both ends of the selection, and a negative value is rejected with an
        	// error dialog instead of being written.
        	final long size=stop-start+1;
        	
        	if(size<0){
        		InfoDialog.getInstance("Error: it is impossible to edit more than 0x7fffffff bytes in one operation", true).show(context);
        	} else {
        		((TemplateProgressActivity)context).showProgressBlk(progress_id,context,"Fill zero...");
        		
        		new Thread(new Runnable(){
    				@Override
    				public void run(){
    					// Zeros are written in chunks of at most 4096 bytes, stopping at the first
    					// negative result. For example, size 10000 gives writes of 4096, 4096 and
    					// 1808 bytes, so `op_count` is 3 and is passed to `set_op_count`.
    					final byte[] zeros=new byte[4096];
    					Arrays.fill(zeros, (byte)0);
    					long opos=0;
    					int op_count=0;
    					long result=0;
    					
    					while(opos<size && result>=0){
    						long mpos=start+opos;
    						
    						int min_arr=0;
    						
    						if(size-opos<zeros.length)
    							min_arr=(int)Math.max(0, Math.min(zeros.length, size-opos));
    						else
    							min_arr=zeros.length;
    						
    						result=now_vals.edit_bytes(zeros, mpos, min_arr, false);
    						opos+=zeros.length;
    						op_count++;
    					}
    					
    					now_vals.set_op_count(op_count);
    					
    					((Activity)context).runOnUiThread(new Runnable(){
    			    		@Override
    			    		public void run(){
    			    			((TemplateProgressActivity)context).hideProgressBlk(context,progress_id);
    			    			showTab(now_vals);
    			    		}
    			    	});
    				}
        		}).start();
        	}
    	}
	}
    
    public void cut(){
    	// The item order maps to (`how_cut`, `to_clip`) pairs: copy+delete is (0,true), delete is
    	// (0,false), copy+fill is (1,true) and fill is (1,false).
    	final String[] my_items={"Copy and delete block","Delete block","Copy and fill zero","Fill zero"};
		
    	MyDialogFragment df=new MyDialogFragment();
    	df.setDialogCreator(new MyDialogFragment.OnCreateDialog(){
    		@Override
    		public Dialog onCreateDialog(){
    			AlertDialog.Builder builder=new AlertDialog.Builder(context);
    			builder.setItems(my_items,new DialogInterface.OnClickListener(){
    	    		public void onClick(DialogInterface dialog,int which){
    	    			switch(which){
    	    			case 0:
    	    				cut(0,true);
    	    				break;
    	    			case 1:
    	    				cut(0,false);
    	    				break;
    	    			case 2:
    	    				cut(1,true);
    	    				break;
    	    			case 3:
    	    				cut(1,false);
    	    				break;
    	    			}
    	    			dialog.cancel();
    	    		}
    	    	});
    			return builder.create();
    		}
    	});
        df.show(context);
    }
    
    /**
     * Overwrite mode writes the whole buffer starting at the lower selection end with
     * `edit_bytes`; insert mode uses `paste_block` at the same position. It needs a prior copy and
     * a known file size.
     */
    private void paste(final boolean insert){
    	if(now_vals!=null && now_vals.isFileOpened()){
	    	final long start=Math.min(now_vals.START_CHANGE, now_vals.STOP_CHANGE);
	    	long stop=Math.max(now_vals.START_CHANGE, now_vals.STOP_CHANGE);
	    	final byte[] clip=HexStaticVals.CLIPBORD;
	    	
	    	if(clip==null){
	    		show_msg("You need to copy before");
	    		return;
	    	}
	    	
	    	if(now_vals.FILE_SIZE==Long.MAX_VALUE){
	    		show_msg("Unknown file size");
	    		return;
	    	}
			
	    	((TemplateProgressActivity)context).showProgressBlk(progress_id,context,"Paste...");
	    	
	    	new Thread(new Runnable(){
	    		@Override
				public void run(){
	    			int res;
	    			
	    			if(!insert)
	    				res=now_vals.edit_bytes(clip, start, clip.length);
	    			else
	    				res=now_vals.paste_block(start, clip);
	    			
	    			final int result=res;
	    			
	    			((Activity)context).runOnUiThread(new Runnable(){
			    		@Override
			    		public void run(){
			    			((TemplateProgressActivity)context).hideProgressBlk(context,progress_id);
			    			
			    			if(result<0)
			    				InfoDialog.getInstance("Error: "+Errors.get_error_string(result), true).show(context);
			    			
			    			showTab(now_vals);
			    		}
			    	});
				}
	    	}).start();
    	}
    }
    
    /**
     * Overwrite runs at once. Insert opens a second confirmation, and only its Ok button calls
     * `paste(true)`.
     */
    public void paste(){
    	final String[] my_items={"Overwrite","Insert"};
		
    	MyDialogFragment df=new MyDialogFragment();
    	df.setDialogCreator(new MyDialogFragment.OnCreateDialog(){
    		@Override
    		public Dialog onCreateDialog(){
    			AlertDialog.Builder builder=new AlertDialog.Builder(context);
    			builder.setItems(my_items,new DialogInterface.OnClickListener(){
    	    		public void onClick(DialogInterface dialog,int which){
    	    			switch(which){
    	    			case 0:
    	    				paste(false);
    	    				dialog.cancel();
    	    				break;
    	    			case 1:
    	    				MyDialogFragment df=new MyDialogFragment();
    	    		    	df.setDialogCreator(new MyDialogFragment.OnCreateDialog(){
    	    		    		@Override
    	    		    		public Dialog onCreateDialog(){
    	    		    			AlertDialog.Builder builder=new AlertDialog.Builder(context);
    	    		    			builder.setMessage("This operation will change original file, but you will be able to roll back changes\n\nMore in help (editing section)");
    	    		    			builder.setPositiveButton("Ok",new DialogInterface.OnClickListener(){
    	    		    	    		@Override
    	    		    	    		public void onClick(DialogInterface arg0, int arg1){
    	    		    	    			paste(true);
    	    		    	    		}
    	    		    	    	});
    	    		    	    	builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener(){
    	    		    	    		@Override
    	    		    	    		public void onClick(DialogInterface arg0, int arg1) {}
    	    		    	    	});
    	    		    	    	
    	    		    			return builder.create();
    	    		    		}
    	    		    	});
    	    		    	df.show(context);
    	    				break;
    	    			}
    	    		}
    	    	});
    			return builder.create();
    		}
    	});
        df.show(context);
    }
    
    /**
     * Removes the inclusive range start..stop through `delete_block` on a new thread, reports a
     * negative result, then redraws.
     */
    private void delete(final long start, final long stop){
    	if(now_vals!=null && now_vals.isFileOpened()){
    		((TemplateProgressActivity)context).showProgressBlk(progress_id,context,"Delete block...");
    		new Thread(new Runnable(){
    			@Override
				public void run(){
    				final int result=now_vals.delete_block(start,stop);
    				
	    			((Activity)context).runOnUiThread(new Runnable(){
			    		@Override
			    		public void run(){
			    			((TemplateProgressActivity)context).hideProgressBlk(context,progress_id);
			    			if(result<0)
			    				InfoDialog.getInstance("Error: "+Errors.get_error_string(result), true).show(context);
			    			showTab(now_vals);
			    		}
			    	});
    			}
    		}).start();
    	}
	}
	
	/**
	 * Writes the given bytes at `start` on a new thread. Afterwards it selects start..stop on the
	 * UI thread even when the write failed, then redraws.
	 */
	private void edit(final byte[] bytes, final long start, final long stop){
		if(now_vals==null)
			return;
		
		if(now_vals!=null && !now_vals.isFileOpened())
			return;
		
		((TemplateProgressActivity)context).showProgressBlk(progress_id,context,"Edit...");
		
		new Thread(new Runnable(){
			@Override
			public void run(){
				final int result=now_vals.edit_bytes(bytes, start, bytes.length);
				((Activity)context).runOnUiThread(new Runnable(){
		       		@Override
		       		public void run(){
		       			((TemplateProgressActivity)context).hideProgressBlk(context,progress_id);
		       			
		       			if(result<0)
			    			InfoDialog.getInstance("Error: "+Errors.get_error_string(result), true).show(context);
		       			
		       			setSelection(true, start, stop);
		       			showTab(now_vals);
		       		}
		       	});
			}
		}).start();
	}
	
	/**
	 * Inserts through `paste_block`, then selects the inserted bytes. For example, 4 bytes at 0x40
	 * select 0x40..0x43.
	 */
	private void insert_bytes(final byte[] bytes, final long pos){
		if(now_vals!=null && now_vals.isFileOpened()){
			((TemplateProgressActivity)context).showProgressBlk(progress_id,context,"Insert...");
			
			new Thread(new Runnable(){
				@Override
				public void run(){
					final int result=now_vals.paste_block(pos, bytes);
			    	
			    	((Activity)context).runOnUiThread(new Runnable(){
			    		@Override
			    		public void run(){
			    			((TemplateProgressActivity)context).hideProgressBlk(context,progress_id);
			    			
			    			if(result<0)
				    			InfoDialog.getInstance("Error: "+Errors.get_error_string(result), true).show(context);
			    			
			    			setSelection(true,pos,pos+bytes.length-1);
			    			
			    			showTab(now_vals);
			    		}
			    	});
				}
			}).start();
		}
	}
	
	public void search_open(){
		if(now_vals!=null && now_vals.isFileOpened()){
			// The find dialog gets the current values, and its listener is attached before it is
			// shown.
			DialogFind df=DialogFind.getInstance(now_vals);
	        
			DialogFind.OnSelectListener listener=new DialogFind.OnSelectListener(){
				@Override
				public void onSelect(long start,long stop){
					// The search reports an end just past the match, and subtracting one converts
					// it to the inclusive end used by `setSelection`.
					setSelection(true, start, stop-1);
					goToSelection();
				}
				@Override
				public void onUpdate(){
					// Redraws when the find dialog reports that the tab's data was updated.
					showTab(now_vals);
				}
			};
			
	        df.setOnSelectListener(listener);
	        df.show(context);
		}
	}
	
	public void address_open(){
		if(now_vals!=null && now_vals.isFileOpened()){
		    DialogAddress da=new DialogAddress();
		    
		    DialogAddress.OnFindListener listener=new DialogAddress.OnFindListener(){
				@Override
				public void onFind(long last_pos, int length){
					// -1 means no match. Otherwise `length` bytes from `last_pos` are selected,
					// and the view scrolls to them.
					if(last_pos!=-1){
						setSelection(true, last_pos, last_pos+length-1);
						goToSelection();
					} else {
						show_msg("Not found");
					}
				}
			};
			
			da.setOnFindListener(listener);
			da.show(context);
		}
	}
	
	public void edit_open(){
		if(now_vals!=null && now_vals.isFileOpened()){
			DialogEdit df=DialogEdit.getInstance(now_vals);
	        
			DialogEdit.OnEditListener listener=new DialogEdit.OnEditListener(){
				@Override
				public void onEdit(final byte[] bytes, final long start, boolean is_insert){
					// An insert always asks for confirmation before `insert_bytes` runs.
					if(is_insert){
						MyDialogFragment df=new MyDialogFragment();
				    	df.setDialogCreator(new MyDialogFragment.OnCreateDialog(){
				    		@Override
				    		public Dialog onCreateDialog(){
				    			AlertDialog.Builder builder=new AlertDialog.Builder(context);
				    			builder.setMessage("This operation will change original file, but you will be able to roll back changes\n\nMore in help (editing section)");
				    			builder.setPositiveButton("Ok",new DialogInterface.OnClickListener(){
				    	    		@Override
				    	    		public void onClick(DialogInterface arg0, int arg1){
				    	    			insert_bytes(bytes, start);
				    	    		}
				    	    	});
				    	    	builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener(){
				    	    		@Override
				    	    		public void onClick(DialogInterface arg0, int arg1) {}
				    	    	});
				    	    	
				    			return builder.create();
				    		}
				    	});
				    	df.show(context);
					} else {
						// For an overwrite, the end is computed inclusively and compared with
						// FILE_SIZE. Confirmation is asked only when the write would reach past
						// the file's end; for example, FILE_SIZE 100, start 98 and 4 bytes give
						// stop 101, so the dialog is shown. Otherwise `edit` runs directly.
						final long stop=bytes.length+start-1;
						
						if(stop>=now_vals.FILE_SIZE){
							MyDialogFragment df=new MyDialogFragment();
					    	df.setDialogCreator(new MyDialogFragment.OnCreateDialog(){
					    		@Override
					    		public Dialog onCreateDialog(){
					    			AlertDialog.Builder builder=new AlertDialog.Builder(context);
					    			builder.setMessage("This operation changed original file, but you can roll back changes\n\nMore in help (editing section)");
					    			builder.setPositiveButton("Ok",new DialogInterface.OnClickListener(){
					    	    		@Override
					    	    		public void onClick(DialogInterface arg0, int arg1){
					    	    			edit(bytes, start, stop);
					    	    		}
					    	    	});
					    	    	builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener(){
					    	    		@Override
					    	    		public void onClick(DialogInterface arg0, int arg1) {}
					    	    	});
					    	    	
					    			return builder.create();
					    		}
					    	});
					    	df.show(context);
						} else
							edit(bytes, start, stop);
					}
				}
				
				@Override
				public void onSelect(long start,long stop){
					// Selection changes coming from the edit dialog are applied without scrolling,
					// unlike the find and address dialogs, which call `goToSelection`.
					setSelection(true, start, stop);
				}
			};
			
	        df.setOnEditListener(listener);
	        df.show(context);
		}
	}
}
