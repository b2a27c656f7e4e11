/*
 * Adds an editing layer over the hex viewer it extends: a six-button panel that appears while a
 * selection exists, Ctrl+C/X/V/Z shortcuts, and dialogs for selecting ranges, copying, cutting,
 * pasting, editing, searching, jumping to an address and saving. Every edit works on now_vals cast
 * to HexValsEdit, with the selection taken from START_CHANGE and STOP_CHANGE, which may be in
 * either order and are always normalized with min and max. The copy buffer is the static
 * HexStaticVals.CLIPBORD, so it is shared with the rest of the program. Slow operations show a
 * blocking progress on the ProgressManagerActivity, run on a new thread, and then return to the UI
 * thread. There they hide the progress, report a negative result through Errors, and redraw with
 * showTab.
 */
package com.zalneto.hexedit.hexviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalneto.hexedit.errors.Errors;
import com.zalneto.hexedit.hexeditor.*;
import com.zalneto.hexedit.HexStaticVals;
import com.zalneto.hexedit.InfoDialog;
import com.zalneto.hexedit.ProgressManagerActivity;
import com.zalneto.hexedit.R;
import com.zalneto.hexedit.Utils;

import java.util.Arrays;

public class HexFragment extends HexFragmentSimple
{
	
	/**
	 * Panel buttons in screen order: edit, copy, cut, paste, select range, cut file.
	 */
	private ImageButton ibutton1,ibutton2,ibutton3,ibutton4,ibutton5,ibutton6;
	private LinearLayout panel;
	
	private Drawable panel_edit,panel_copy,panel_cut,panel_paste,panel_select,panel_cut_file,panel_macro;
	/**
	 * Remembered by show_panel so that onCreateView can put the panel back in its last state after
	 * the view is rebuilt.
	 */
	private boolean SHOW_PANEL = false;
	
	/**
	 * Set by init_icons from the theme and painted onto the separator view in onCreateView.
	 */
	private int separator_color;
	
	//DIALOGS
	private DialogFind findDlg = null;
	private DialogEdit editDlg = null;
	private DialogAddress addrDlg = null;
	
	/**
	 * The open edit and find dialogs store their state here, so restore_dialogs can reopen them
	 * when the view is created again.
	 */
	@Override
	public void onSaveInstanceState(Bundle b) {
	    super.onSaveInstanceState(b);
	    save_dialogs();
	}
	
	
	/**
	 * The static sost flags on DialogEdit and DialogFind record whether each dialog was open. Only
	 * those dialogs are reopened.
	 */
	private void restore_dialogs() {
		if(DialogEdit.sost)
			edit_open();
		if(DialogFind.sost)
			search_open();
	}
	
	/**
	 * A dialog is saved only if this fragment created it and its static flag says it is still
	 * open.
	 */
	private void save_dialogs() {
		if((editDlg!=null)&&DialogEdit.sost)
			editDlg.on_save();
		if((findDlg!=null)&&DialogFind.sost)
			findDlg.on_save();
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	
	/**
	 * Must run before add_panel_listeners, because that method sets these drawables as button
	 * backgrounds. Theme 0 tints every icon dark grey and theme 1 tints them white. Any other
	 * theme leaves them untinted and leaves separator_color at 0.
	 */
	private void init_icons() {
		Resources res = context.getResources();
		
		panel_edit = res.getDrawable(R.drawable.edit);
		panel_copy = res.getDrawable(R.drawable.copy);
		panel_macro = res.getDrawable(R.drawable.actions);
		panel_cut = res.getDrawable(R.drawable.cut);
		panel_paste = res.getDrawable(R.drawable.paste);
		panel_cut_file = res.getDrawable(R.drawable.cut_file);
		panel_select = res.getDrawable(R.drawable.select);
		
		switch(HexStaticVals.theme) {
			case 0: //LIGHT
				separator_color = 0xFF333333;
				panel_edit.setColorFilter((0xFF333333),PorterDuff.Mode.SRC_ATOP);
				panel_macro.setColorFilter((0xFF333333),PorterDuff.Mode.SRC_ATOP);
				panel_cut.setColorFilter((0xFF333333),PorterDuff.Mode.SRC_ATOP);
				panel_paste.setColorFilter((0xFF333333),PorterDuff.Mode.SRC_ATOP);
				panel_cut_file.setColorFilter((0xFF333333),PorterDuff.Mode.SRC_ATOP);
				panel_select.setColorFilter((0xFF333333),PorterDuff.Mode.SRC_ATOP);
				panel_copy.setColorFilter((0xFF333333),PorterDuff.Mode.SRC_ATOP);
				break;
			case 1: //DARK
				separator_color = 0xFFBABABA;
				panel_edit.setColorFilter(0xFFFFFFFF,PorterDuff.Mode.SRC_ATOP);
				panel_macro.setColorFilter(0xFFFFFFFF,PorterDuff.Mode.SRC_ATOP);
				panel_cut.setColorFilter(0xFFFFFFFF,PorterDuff.Mode.SRC_ATOP);
				panel_paste.setColorFilter(0xFFFFFFFF,PorterDuff.Mode.SRC_ATOP);
				panel_cut_file.setColorFilter(0xFFFFFFFF,PorterDuff.Mode.SRC_ATOP);
				panel_select.setColorFilter(0xFFFFFFFF,PorterDuff.Mode.SRC_ATOP);
				panel_copy.setColorFilter(0xFFFFFFFF,PorterDuff.Mode.SRC_ATOP);
				break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	
	/**
	 * Builds the phone or tablet layout, then puts the base viewer's own view inside it under
	 * R.id.layout. The panel is wired only after that, since hexView and the selection listener
	 * belong to the base viewer.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
	{
		init_icons();
		
		// Inflate the layout for this fragment
		View v;
		switch(HexStaticVals.device) {
			case HexStaticVals.DEV_PHONE:	v = inflater.inflate(R.layout.activity_hex,container, false);break;
			case HexStaticVals.DEV_TABLE: v = inflater.inflate(R.layout.activity_hex_tab,container, false);break;
			default: v = inflater.inflate(R.layout.activity_hex,container, false);break;
		}
		
		((LinearLayout)v.findViewById(R.id.layout)).addView(super.onCreateView(inflater,container, savedInstanceState));
		
		// Shortcuts fire on key down only. getDisplayLabel gives the printed key label, so Ctrl+C
		// copies, Ctrl+X and Ctrl+V open the cut and paste menus, and Ctrl+Z rolls back.
		hexView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				if(event.getAction() == KeyEvent.ACTION_DOWN) {
					if(event.isCtrlPressed()) {
						switch(event.getDisplayLabel()) {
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
						// Key pressed without ctrl: the base view has no keyboard cursor
					}

					// Arrow keys are consumed, so the framework doesn't use them to move focus
					// out of hexView.
					switch(keyCode) {
						case KeyEvent.KEYCODE_DPAD_DOWN:
						case KeyEvent.KEYCODE_DPAD_LEFT:
						case KeyEvent.KEYCODE_DPAD_RIGHT:
						case KeyEvent.KEYCODE_DPAD_UP:
							return true;
					}
				}
				// Any other key, including the Ctrl shortcuts, is left for hexView and the
				// framework to handle.
				return false;
			}
		});
		
		// The panel follows the selection: it is shown when a selection is made and hidden when it
		// is cleared.
		setOnSelectListener(new OnSelectListener()
		{
			@Override
			public void onSelect(boolean sost, long from, long to)
			{
				show_panel(sost);
			}
		});
		
		ibutton1 = (ImageButton)v.findViewById(R.id.imageButton1);
		ibutton2 = (ImageButton)v.findViewById(R.id.imageButton2);
		ibutton3 = (ImageButton)v.findViewById(R.id.imageButton3);
		ibutton4 = (ImageButton)v.findViewById(R.id.imageButton4);
		ibutton5 = (ImageButton)v.findViewById(R.id.imageButton5);
		ibutton6 = (ImageButton)v.findViewById(R.id.imageButton6);
		panel = (LinearLayout)v.findViewById(R.id.panel);
		v.findViewById(R.id.separator_view).setBackgroundColor(separator_color);
		add_panel_listeners();
		// Shows or hides the panel as it was before the view was rebuilt. On the first creation
		// SHOW_PANEL is false, so the panel starts hidden.
		show_panel(SHOW_PANEL);
		
		// Dialogs are reopened only when a file state exists, since edit_open and search_open both
		// need now_vals.
		if(now_vals!=null) {
			restore_dialogs();
		}
		
		return v;
	}
	
	
	/**
	 * A long press shows the button's label as a message instead of running the action.
	 */
	private void set_button_listeners(ImageButton btn,View.OnClickListener l,final String msg) {
		btn.setOnClickListener(l);
		btn.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				show_msg(msg);
				return true;
			}
		});
	}
	
	
	/**
	 * Sizes are in dp and are converted to pixels. On a phone each button is 30dp square, with
	 * 10dp above and below and 20dp to its left. A tablet uses 45, 15 and 28dp.
	 */
	private void add_panel_listeners()
	{
		Utils.buttonEffect(ibutton1);
		Utils.buttonEffect(ibutton2);
		Utils.buttonEffect(ibutton3);
		Utils.buttonEffect(ibutton4);
		Utils.buttonEffect(ibutton5);
		Utils.buttonEffect(ibutton6);
		
		ibutton1.setBackgroundDrawable(panel_edit);
		ibutton2.setBackgroundDrawable(panel_copy);
		ibutton3.setBackgroundDrawable(panel_cut);
		ibutton4.setBackgroundDrawable(panel_paste);
		ibutton5.setBackgroundDrawable(panel_select);
		ibutton6.setBackgroundDrawable(panel_cut_file);
		
		// Only the dark theme sets a panel background here. In the light theme the panel keeps
		// whatever background the layout gives it.
		switch(HexStaticVals.theme) {
			case 1: //DARK
				panel.setBackgroundColor(0xFF303030);
		}
		
		int panel_layout_wh,panel_layout_m1,panel_layout_m2;
		switch(HexStaticVals.device) {
			case HexStaticVals.DEV_TABLE:
				panel_layout_wh = Utils.dp_to_px(context,45);
				panel_layout_m1 = Utils.dp_to_px(context,15);
				panel_layout_m2 = Utils.dp_to_px(context,28);
				break;
			default:
				panel_layout_wh = Utils.dp_to_px(context,30);
				panel_layout_m1 = Utils.dp_to_px(context,10);
				panel_layout_m2 = Utils.dp_to_px(context,20);
		}
		
		// The first button gets p1, which has no left margin, so the row starts flush. Each of the
		// other five buttons gets a left gap of m2.
		LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(panel_layout_wh,panel_layout_wh);
		p1.setMargins(0,panel_layout_m1,0,panel_layout_m1);
		LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(panel_layout_wh,panel_layout_wh);
		p2.setMargins(panel_layout_m2,panel_layout_m1,0,panel_layout_m1);
		ibutton1.setLayoutParams(p1);
		ibutton2.setLayoutParams(p2);
		ibutton3.setLayoutParams(p2);
		ibutton4.setLayoutParams(p2);
		ibutton5.setLayoutParams(p2);
		ibutton6.setLayoutParams(p2);
		
		set_button_listeners(ibutton1,new View.OnClickListener()
			{
				@Override
				public void onClick(View p1)
				{
					edit_open();
				}
			},"Edit");
			
		set_button_listeners(ibutton2,new View.OnClickListener()
			{
				@Override
				public void onClick(View p1)
				{
					copy();
				}
			},"Copy");
			
		set_button_listeners(ibutton3,new View.OnClickListener()
			{
				@Override
				public void onClick(View p1)
				{
					cut();
				}
			},"Cut");
		
		set_button_listeners(ibutton4,new View.OnClickListener()
			{
				@Override
				public void onClick(View p1)
				{
					paste();
				}
			},"Paste");
		
		set_button_listeners(ibutton5,new View.OnClickListener()
			{
				@Override
				public void onClick(View p1)
				{
					show_select_dialog();
				}
			},"Select panel");
			
		set_button_listeners(ibutton6,new View.OnClickListener()
			{
				@Override
				public void onClick(View p1)
				{
					// Sends the lower end of the selection, whichever of the two bounds that is,
					// to cut_file.
					cut_file(Math.min(now_vals.START_CHANGE,now_vals.STOP_CHANGE));
				}
			},"Cut file");
	}
	
	
	/**
	 * The six buttons are switched together with the panel, and the flag is stored so the state
	 * survives a rebuild of the view.
	 */
	public void show_panel(boolean is)
	{
		if(is) {
			ibutton1.setVisibility(View.VISIBLE);
			ibutton2.setVisibility(View.VISIBLE);
			ibutton3.setVisibility(View.VISIBLE);
			ibutton4.setVisibility(View.VISIBLE);
			ibutton5.setVisibility(View.VISIBLE);
			ibutton6.setVisibility(View.VISIBLE);
			
			panel.setVisibility(View.VISIBLE);
		} else {
			panel.setVisibility(View.GONE);
			
			ibutton1.setVisibility(View.GONE);
			ibutton2.setVisibility(View.GONE);
			ibutton3.setVisibility(View.GONE);
			ibutton4.setVisibility(View.GONE);
			ibutton5.setVisibility(View.GONE);
			ibutton6.setVisibility(View.GONE);
		}
		
		// Focus goes back to hexView so keyboard input keeps reaching the viewer after the panel
		// buttons appear or disappear.
		hexView.requestFocus();
		
		SHOW_PANEL  = is;
	}
	
	
	/**
	 * Lets the user type both ends of the selection in hex. The fields start with the current
	 * bounds in ascending order, for example 1a and 2f.
	 */
	private void show_select_dialog() {
		final Dialog dialog = new Dialog(context);
		dialog.getWindow();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_select);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		
		Button ok = (Button)dialog.findViewById(R.id.button1);
		final EditText start = (EditText)dialog.findViewById(R.id.editText1);
		final EditText end = (EditText)dialog.findViewById(R.id.editText2);
		
		start.setText(Long.toString(Math.min(now_vals.START_CHANGE,now_vals.STOP_CHANGE),16));
		end.setText(Long.toString(Math.max(now_vals.START_CHANGE,now_vals.STOP_CHANGE),16));
		
		// Text size in sp and field width in dp: 15 and 100 by default, 18 and 150 on a tablet.
		int tv=15;
		int et=100;
		
		switch(HexStaticVals.device) {
			case HexStaticVals.DEV_PHONE:	break;
			case HexStaticVals.DEV_TABLE: tv=18;et=150;break;
			default:
		}
		
		start.setTextSize(TypedValue.COMPLEX_UNIT_SP,tv);
		start.getLayoutParams().width = Utils.dp_to_px(context,et);
		end.setTextSize(TypedValue.COMPLEX_UNIT_SP,tv);
		end.getLayoutParams().width = Utils.dp_to_px(context,et);
		
		ok.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View p1)
				{
					// Both fields are parsed as base 16 and may be typed in either order. For "40"
					// and "10" the selection becomes 0x10 to 0x40. A blank or non-hex field
					// throws, which shows the toast and leaves the dialog open.
					try {
						String s1=start.getText().toString(),s2=end.getText().toString();
						long address1 = Long.parseLong(s1,16);
						long address2 = Long.parseLong(s2,16);
						long mi = Math.min(address1,address2);
						long ma = Math.max(address1,address2);
						setSelection(true,mi,ma);
						goToSelection();
						dialog.cancel();
					} catch (Exception e) {
						Toast.makeText(context,"Incorrect address",Toast.LENGTH_SHORT).show();
					}
				}
			});
		dialog.show();
	}
	
	
	/**
	 * Asks for confirmation, then saves on a background thread. The dialog is dismissed as soon as
	 * the thread starts, so the blocking progress is what remains on screen while the save runs.
	 */
	public void save() {
		final Dialog dialog = new Dialog(context);
		dialog.getWindow();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		
		// The two buttons are each half of this width, so together they fill the dialog.
		int dlg_wh = Utils.get_dlg_width(context);
		
		dialog.getWindow().setLayout(dlg_wh,WindowManager.LayoutParams.WRAP_CONTENT);
		
		LinearLayout body_lay = new LinearLayout(context);
		body_lay.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout btn_lay = new LinearLayout(context);
		btn_lay.setOrientation(LinearLayout.HORIZONTAL);
		
		TextView tv = new TextView(context);
		tv.setText("Are you sure want to save changes?");
		tv.setTextSize(22);
		tv.setGravity(Gravity.CENTER);
		tv.setLayoutParams(new ViewGroup.LayoutParams(dlg_wh,ViewGroup.LayoutParams.WRAP_CONTENT));
		body_lay.addView(tv);
		
		TextView tv2 = new TextView(context);
		tv2.setTextColor(0xFFFF0000);
		tv2.setText("Please note: you can not roll back changes after saving!");
		tv2.setTextSize(15);
		tv2.setGravity(Gravity.CENTER);
		tv2.setLayoutParams(new ViewGroup.LayoutParams(dlg_wh,ViewGroup.LayoutParams.WRAP_CONTENT));
		body_lay.addView(tv2);
		
		Button btn1 = new Button(context);
		Button btn2 = new Button(context);
		btn1.setText("Yes");
		btn2.setText("No");
		
		View space = new View(context);
		space.setLayoutParams(new ViewGroup.LayoutParams(1,ViewGroup.LayoutParams.MATCH_PARENT));
		btn_lay.addView(btn1);
		btn_lay.addView(space);
		btn_lay.addView(btn2);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		param.setMargins(0,Utils.dp_to_px(context,30),0,0);
		btn_lay.setLayoutParams(param);
		body_lay.addView(btn_lay);
		
		LinearLayout.LayoutParams rparams = new LinearLayout.LayoutParams(dlg_wh/2,ViewGroup.LayoutParams.WRAP_CONTENT);
		btn1.setLayoutParams(rparams);
		btn2.setLayoutParams(rparams);
		
		switch(HexStaticVals.theme) {
			case 0: //LIGHT
				btn1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector));
				btn2.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector));
				space.setBackgroundColor(0xFF333333);
				break;
			case 1: //DARK
				btn1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector_dark));
				btn2.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector_dark));
				space.setBackgroundColor(0xFFBABABA);
				break;
		}
		
		dialog.setContentView(body_lay);
		
		btn2.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View p1)
				{
					dialog.dismiss();
				}
			});
		
		btn1.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View p1)
				{
					((ProgressManagerActivity)context).show_blk_progress("Save...");
					
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The save runs off the UI thread. Its result is copied into a final
							// local so the UI-thread callback can read it.
							final int save_result = ((HexValsEdit)now_vals).save();
							((Activity)context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									((ProgressManagerActivity)context).hide_blk_progress();
									
									// A result of 0 means success. Only then is clear called on
									// the edit state. Any other value is shown as an error, and
									// the view is redrawn in both cases.
									if(save_result == 0) {
										((HexValsEdit)now_vals).clear();
										Toast.makeText(context,"Successful",Toast.LENGTH_SHORT).show();
									} else {
										new InfoDialog(context,"Error: "+Errors.get_error_string(save_result),true).show();
									}
									
									showTab(now_vals);
								}});
						}
					}).start();
					
					dialog.dismiss();
				}
			});
		
		dialog.show();
	}
	
	
	/**
	 * Rolls back the last change on a background thread. It does nothing when no file is open.
	 */
	public void go_back() {
		if(now_vals==null)
			return;
		if(now_vals!=null && !now_vals.isFileOpened())
			return;
		
		((ProgressManagerActivity)context).show_blk_progress("Roll back...");
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				final int result = ((HexValsEdit)now_vals).go_back();
				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((ProgressManagerActivity)context).hide_blk_progress();
						if(result<0)
							new InfoDialog(context,"Error: "+Errors.get_error_string(result),true).show();
						showTab(now_vals);
					}});
			}
		}).start();
	}
	
	/**
	 * Runs edit_length with the given offset on a background thread and then redraws. The panel's
	 * cut-file button passes the lower selection bound.
	 */
	private void cut_file(final long start) {
		if(now_vals==null)
			return;
		if(now_vals!=null && !now_vals.isFileOpened())
			return;
		
		((ProgressManagerActivity)context).show_blk_progress("Edit...");
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				final int result = ((HexValsEdit)now_vals).edit_length(start);
				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((ProgressManagerActivity)context).hide_blk_progress();
						if(result<0)
							new InfoDialog(context,"Error: "+Errors.get_error_string(result),true).show();
						showTab(now_vals);
					}});
			}
		}).start();
	}
	
	/**
	 * Reads the selection into the shared CLIPBORD, then places a text form on the system
	 * clipboard according to the when_copy setting. The bounds are inclusive. For a selection from
	 * 0x10 to 0x1F, len is 16.
	 */
	private void copy() {
		if(now_vals==null)
			return;
		if(now_vals!=null && !now_vals.isFileOpened())
			return;
		
		long mi = Math.min(now_vals.START_CHANGE,now_vals.STOP_CHANGE);
		long ma = Math.max(now_vals.START_CHANGE,now_vals.STOP_CHANGE);
		
		long len = ma-mi+1;
		
		// Blocks of more than 0x10000 bytes are refused before the buffer is allocated. In that
		// case the previous clipboard contents stay as they were.
		if(len > 0x10000) {
			new InfoDialog(context,"Block larger than 0x10000 cannot be copied",false).show();
			return;
		}
		
		// The buffer is replaced before the read. If the read fails, CLIPBORD keeps the new array
		// with whatever the read left in it.
		HexStaticVals.CLIPBORD = new byte[(int)len];
		int result = now_vals.read(HexStaticVals.CLIPBORD,mi,HexStaticVals.CLIPBORD.length);
		if(result<0) {
			new InfoDialog(context,"Error: "+Errors.get_error_string(result),true).show();
			return;
		}
		
		byte[] bs = HexStaticVals.CLIPBORD;
		int when_copy = mSettings.getInt("when_copy",0);
		
		// Setting 4 keeps the data in the app buffer only, so paste still works but the system
		// clipboard is untouched.
		if(when_copy == 4)
			return;
		
		// The text limit is checked after CLIPBORD is filled. A block of 0x4001 bytes or more can
		// still be pasted inside the app but is not turned into text.
		if(len - 1 > 0x4000) {
			new InfoDialog(context,"Block larger than 0x4000 will not available in the clipboard as text\n"+
			"You can change the option \"Settings->Other options->When Copy\" to \"Nothing to the clipboard\" and copy data to app buffer only",false).show();
			return;
		}
		
		String buf = "";
		
		for(int i=0;i<len;i++) {
			// Settings 0 and 1 write each byte as a number in the current view base, hex, decimal
			// or octal. Setting 0 adds a space after each value and setting 1 does not.
			if((when_copy == 0) || (when_copy == 1)) { // DEFAULT
				String to;
				if(mode_dec_hex == 0)
					to = HexViewer.to_hex_char(bs[i]);
				else if(mode_dec_hex == 1)
					to = HexViewer.to_dec_oct_char(bs[i],10);
				else if(mode_dec_hex == 2)
					to = HexViewer.to_dec_oct_char(bs[i],8);
				else
					to = "";
				switch(when_copy) {
					case 0: // DEFAULT
						buf = buf+to+" "; // "2F "
						break;
					case 1:
						buf = buf+to; // "2F"
						break;
				}
			} else if(when_copy == 2) { // COPY CHARS
				// Bytes short of a whole group at the end are dropped.
				if(i + Encoding.encoding_bytes > len)
					break;
				byte[] b = new byte[Encoding.encoding_bytes];
				System.arraycopy(bs,i,b,0,b.length);
				buf += Encoding.getString(b, 0, b.length).charAt(0);
				// One character uses Encoding.encoding_bytes bytes, so the index skips the rest of
				// them on top of i++; with 2 bytes per character, i goes 0, 2, 4.
				i += (Encoding.encoding_bytes-1);
			} else if(when_copy == 3) { // COPY BYTES
				// Setting 3 turns each byte into the char with the same unsigned value, 0 to 255.
				buf += (char)(bs[i]&0xff);
			}
		}
		
		// This is the platform clipboard, separate from HexStaticVals.CLIPBORD. The text is set
		// only when the checks above pass.
		ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setText(buf);
	}
	
	/**
	 * ind 0 deletes the selected range, and ind 1 overwrites it with zero bytes in place. When
	 * with_copy is set, the block is copied first. A copy refused for size only shows a dialog and
	 * does not stop the cut.
	 */
	private void cut(int ind,boolean with_copy) {
		if(now_vals==null)
			return;
		if(now_vals!=null && !now_vals.isFileOpened())
			return;
		
		if(with_copy) {
			copy();
		}
		
		long mi = Math.min(now_vals.START_CHANGE,now_vals.STOP_CHANGE);
		long ma = Math.max(now_vals.START_CHANGE,now_vals.STOP_CHANGE);
		
		switch(ind) {
			case 0:
				// Long.MAX_VALUE in FILE_SIZE marks a size that is not known. Deletion is not
				// allowed then.
				if(now_vals.FILE_SIZE == Long.MAX_VALUE) {
					show_msg("Unknown file size");
					return;
				}
				delete(mi,ma);
				break;
			case 1:
				// The inclusive length is cast to int. A range of 0x80000000 bytes becomes a
				// negative int and is rejected before any allocation.
				int len = (int)(ma-mi+1);
				if(len < 0) {
					new InfoDialog(context,"Error: it is impossible to edit more than 0x7fffffff bytes in one operation",true).show();
					break;
				}
				byte[] buf = new byte[len];
				Arrays.fill(buf,(byte)0);
				// The stop bound passed on is mi plus len minus 1, which is ma again. edit uses it
				// to keep the range selected afterwards.
				edit(buf,mi,mi+(buf.length-1));
				break;
		}
	}
	
	/**
	 * Maps the four menu entries to delete or zero-fill, each with or without copying first.
	 */
	private void cut() {
		final String[] items = {"Copy and delete block","Delete block","Copy and fill zero","Fill zero"};
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setItems(items,new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog,int item)
				{
					switch(item) {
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
						default:
							
					}
					dialog.cancel();
				}
			});
		AlertDialog al = builder.create();
		al.show();
	}
	
	/**
	 * ins false overwrites bytes starting at the lower selection bound. ins true inserts the
	 * clipboard there. Either way the length comes from the clipboard, not from the selection:
	 * pasting 8 bytes at 0x20 over a 2-byte selection writes 0x20 to 0x27.
	 */
	private void paste(final boolean ins) {
		if(now_vals==null)
			return;
		if(now_vals!=null && !now_vals.isFileOpened())
			return;
		
		final long mi = Math.min(now_vals.START_CHANGE,now_vals.STOP_CHANGE);
		long ma = Math.max(now_vals.START_CHANGE,now_vals.STOP_CHANGE);
		final byte[] ffile = HexStaticVals.CLIPBORD;
		
		// CLIPBORD is null until something has been copied.
		if(ffile == null) {
			show_msg("You need to copy before");
			return;
		}
		
		// Both overwrite and insert need a known file size.
		if(now_vals.FILE_SIZE == Long.MAX_VALUE) {
			show_msg("Unknown file size");
			return;
		}
		
		((ProgressManagerActivity)context).show_blk_progress("Paste...");
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				final int res;
				// ffile is read once on the UI thread. The worker thread then uses that array even
				// if a later copy replaces CLIPBORD.
				if(!ins) {
					res = ((HexValsEdit)now_vals).edit_bytes(ffile,mi,ffile.length);
				} else {
					res = ((HexValsEdit)now_vals).paste_block(mi,ffile);
				}
				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((ProgressManagerActivity)context).hide_blk_progress();
						if(res<0) // Error handling
							new InfoDialog(context,"Error: "+Errors.get_error_string(res),true).show();
						showTab(now_vals);
					}});
			}
		}).start();
	}
	
	/**
	 * Overwrite runs at once. Insert asks for confirmation first, and both the menu and the
	 * confirmation close only when Ok or Cancel is pressed.
	 */
	private void paste() {
		final String[] items = {"Overwrite","Insert"};
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setItems(items,new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog,int item)
				{
					switch(item) {
						case 0:
							paste(false);
							dialog.cancel();
							break;
						case 1:
							final MultiButtonsDialog dlg = new MultiButtonsDialog(context,"This operation will change original file, but you will be able to roll back changes\n\nMore in help (editing section)","Ok","Cancel");
							dlg.setOnButton1Listener(new MultiButtonsDialog.onButton1Listener() {
									@Override
									public void onClick(boolean is) {
										paste(true);
										dialog.cancel();
										dlg.cancel();
									}
								});
							dlg.setOnButton2Listener(new MultiButtonsDialog.onButton2Listener() {
									@Override
									public void onClick(boolean is) {
										dialog.cancel();
										dlg.cancel();
									}
								});
							dlg.show();
							break;
						default:
					}
				}
			});
		AlertDialog al = builder.create();
		al.show();
	}
	
	
	/**
	 * Deletes the inclusive range from start to end on a background thread.
	 */
	private void delete(final long start,final long end) {
		if(now_vals==null)
			return;
		if(now_vals!=null && !now_vals.isFileOpened())
			return;
			
		((ProgressManagerActivity)context).show_blk_progress("Delete block...");
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				final int result = ((HexValsEdit)now_vals).delete_block(start,end);
				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((ProgressManagerActivity)context).hide_blk_progress();
						if(result<0)
							new InfoDialog(context,"Error: "+Errors.get_error_string(result),true).show();
						showTab(now_vals);
					}});
			}
		}).start();
	}
	
	
	/**
	 * Writes data over the file at start on a background thread. Afterwards the range from start
	 * to stop is selected again, even when the write reported an error.
	 */
	private void edit(final byte[] data,final long start,final long stop) {
		if(now_vals==null)
			return;
		if(now_vals!=null && !now_vals.isFileOpened())
			return;
		
		((ProgressManagerActivity)context).show_blk_progress("Edit...");
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				final int result = ((HexValsEdit)now_vals).edit_bytes(data,start,data.length);
				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((ProgressManagerActivity)context).hide_blk_progress();
						if(result<0)
							new InfoDialog(context,"Error: "+Errors.get_error_string(result),true).show();
						setSelection(true,start,stop);
						showTab(now_vals);
					}});
			}
		}).start();
	}
	
	
	/**
	 * Inserts data at start on a background thread, then selects the inserted bytes. For 4 bytes
	 * at 0x100, that is 0x100 to 0x103.
	 */
	private void insert_bytes(final byte[] data,final long start) {
		if(now_vals==null)
			return;
		if(now_vals!=null && !now_vals.isFileOpened())
			return;
		
		((ProgressManagerActivity)context).show_blk_progress("Insert...");
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				final int result = ((HexValsEdit)now_vals).paste_block(start,data);
				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((ProgressManagerActivity)context).hide_blk_progress();
						if(result<0)
							new InfoDialog(context,"Error: "+Errors.get_error_string(result),true).show();
						setSelection(true,start,start+data.length-1);
						showTab(now_vals);
					}});
			}
		}).start();
	}
	
	
	/**
	 * DialogFind.getInstance is given the current edit state. The listener is set again each time
	 * it opens, so its callbacks reach this fragment's current view.
	 */
	public void search_open() {
		if(now_vals==null)
			return;
		if(now_vals!=null && !now_vals.isFileOpened())
			return;
		
		findDlg = DialogFind.getInstance((HexValsEdit)now_vals);
		findDlg.setOnSelectListener(new DialogFind.OnSelectListener()
		{
			// The end passed by the find dialog is exclusive, so the selection ends at ma minus 1.
			// A match at 0x10 with ma 0x14 selects 0x10 to 0x13.
			@Override
			public void onSelect(long mi,long ma)
			{
				// Show found and select
				setSelection(true,mi,ma-1);
				goToSelection();
			}
			
			@Override
			public void onUpdate() {
				showTab(now_vals);
			}
		});
		findDlg.show(context);
	}
	
	
	/**
	 * A new address dialog is made on every call. It is dismissed from inside its own callback
	 * once a result arrives.
	 */
	public void address_open() {
		if(now_vals==null)
			return;
		if(now_vals!=null && !now_vals.isFileOpened())
			return;
		
		//DialogAddress
		addrDlg = new DialogAddress();
		addrDlg.setOnFindListener(new DialogAddress.OnFindListener()
		{
			@Override
			public void onFind(long address,int len)
			{
				// An address of -1 means nothing was found. Otherwise len bytes from that address
				// are selected and scrolled into view.
				if(address!=-1) {
					setSelection(true,address,address+len-1);
					goToSelection();
				} else
					show_msg("Not found");
				addrDlg.dismiss();
			}
		});
		addrDlg.show(context);
	}
	
	
	/**
	 * Wires the edit dialog to this fragment: onSelect marks a range, and onEdit either inserts or
	 * overwrites bytes. Insertion always asks for confirmation first.
	 */
	private void edit_open() {
		if(now_vals==null)
			return;
		if(now_vals!=null && !now_vals.isFileOpened())
			return;
		
		//DialogEdit
		editDlg = DialogEdit.getInstance((HexValsEdit)now_vals);
		editDlg.setOnEditListener(new DialogEdit.OnEditListener()
		{
			@Override
			public void onSelect(long start, long stop)
			{
				setSelection(true,start,stop);
			}
			
			@Override
			public void onEdit(final byte[] data,final long start,boolean is)
			{
				if(is) {
					final MultiButtonsDialog dlg = new MultiButtonsDialog(context,"This operation will change original file, but you will be able to roll back changes\n\nMore in help (editing section)","Ok","Cancel");
					dlg.setOnButton1Listener(new MultiButtonsDialog.onButton1Listener() {
							@Override
							public void onClick(boolean is) {
								insert_bytes(data,start);
								dlg.cancel();
							}
						});
					dlg.setOnButton2Listener(new MultiButtonsDialog.onButton2Listener() {
							@Override
							public void onClick(boolean is) {
								dlg.cancel();
							}
						});
					dlg.show();
				} else {
					// An overwrite that reaches the file's end asks for confirmation first. With
					// FILE_SIZE 100, 4 bytes at 98 give a stop of 101, which is 100 or more, so
					// the dialog is shown. A write ending at 99 or earlier runs without asking.
					final long stop = start+data.length-1;
					if(stop >= now_vals.FILE_SIZE) {
						final MultiButtonsDialog dlg = new MultiButtonsDialog(context,"This operation will change original file, but you will be able to roll back changes\n\nMore in help (editing section)","Ok","Cancel");
						dlg.setOnButton1Listener(new MultiButtonsDialog.onButton1Listener() {
								@Override
								public void onClick(boolean is) {
									edit(data,start,stop);
									dlg.cancel();
								}
							});
						dlg.setOnButton2Listener(new MultiButtonsDialog.onButton2Listener() {
								@Override
								public void onClick(boolean is) {
									dlg.cancel();
								}
							});
						dlg.show();
					} else
						edit(data,start,stop);
				}
			}
			
		});
		editDlg.show(context);
	}
	
	
	/**
	 * Selects len bytes from add, inclusive, and scrolls to them. Address 0x100 with len 4 selects
	 * 0x100 to 0x103.
	 */
	public void go_to_address(long add,int len) {
		setSelection(true,add,add + len - 1);
		goToSelection();
	}
	
}
