/*
 * Shows one row per running task, each with a message, a progress bar, a pause/resume button and a
 * stop button. The caller passes parallel lists keyed by task id to updateProgress, which copies
 * them, adds a row for each new id, drops rows whose id is gone and refreshes the bar and text of
 * the rest. A button click finds its task through getButtonPos and runs the native libkill.so
 * helper with a numeric code and that id on a new thread. onCreate must run before updateProgress,
 * because it sets main_layout and the icons.
 */
package com.zalneto.hexedit.filemanager;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalneto.hexedit.HexStaticVals;
import com.zalneto.hexedit.R;
import com.zalneto.hexedit.Shell;

import java.util.ArrayList;

public class FileProgressDialog extends Dialog {
	
	private Context context;
	private Dialog dialog;
	//task state
	private ArrayList<Long> id = new ArrayList<Long>();
	private ArrayList<String> msg = new ArrayList<String>();
	private ArrayList<Integer> max = new ArrayList<Integer>();
	private ArrayList<Integer> pos = new ArrayList<Integer>();
	/**
	 * True marks a task as running, which shows the pause icon; false shows the start icon.
	 */
	private ArrayList<Boolean> sst = new ArrayList<Boolean>();
	
	private Drawable i_start;
	private Drawable i_stop;
	private Drawable i_pause;
	
	/**
	 * progress_item and view_id are parallel: row i shows task view_id[i]. Rows stay in the order
	 * they were added, not the order of the id list.
	 */
	private ArrayList<View> progress_item = new ArrayList<View>();
	private ArrayList<Long> view_id = new ArrayList<Long>();
	private LinearLayout main_layout;
	
	
	public FileProgressDialog(Context context) {
		super(context);
		this.context = context;
		
	}
	
	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);
		
		//icons
		Resources res = context.getResources();                    
		i_start = res.getDrawable(R.drawable.outline_play_circle_black_36);		
		i_stop = res.getDrawable(R.drawable.outline_stop_black_36);		
		i_pause = res.getDrawable(R.drawable.outline_pause_circle_black_36);
		
		// Theme 0 tints the icons dark and theme 1 tints them white; any other value leaves them
		// untinted.
		switch (HexStaticVals.theme){
			case 0:
				i_start.setColorFilter(0xFF333333,PorterDuff.Mode.SRC_ATOP);
				i_pause.setColorFilter(0xFF333333,PorterDuff.Mode.SRC_ATOP);
				i_stop.setColorFilter(0xFF333333,PorterDuff.Mode.SRC_ATOP);
				break;
			case 1:
				i_start.setColorFilter(Color.WHITE,PorterDuff.Mode.SRC_ATOP);
				i_pause.setColorFilter(Color.WHITE,PorterDuff.Mode.SRC_ATOP);
				i_stop.setColorFilter(Color.WHITE,PorterDuff.Mode.SRC_ATOP);
				break;
		}
		// The click listeners and the row inflater reach the dialog through this field.
		this.dialog = this;
		getWindow();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_multi_progress);
		setCancelable(true);
		setCanceledOnTouchOutside(false);
		this.main_layout = (LinearLayout) findViewById(R.id.main_layout);
		// Fully qualified because this package's own Utils class would otherwise shadow
		// com.zalneto.hexedit.Utils.
		getWindow().setLayout(com.zalneto.hexedit.Utils.get_dlg_width(context), LayoutParams.WRAP_CONTENT);	
	}
	
	//узнать на какую кнопку нажали
	private int getButtonPos(View v,int id){
		// Finds the row whose button is the clicked view, then returns that row's task index in
		// the current id list. Returns 0 when no row holds the view.
		for (int i = 0;i < sst.size();i++)
			if (v.equals(progress_item.get(i).findViewById(id)))
				return this.id.indexOf(view_id.get(i));
		return 0;
	}
	
	//add, update and remove progress items
	public synchronized void updateProgress(final ArrayList<Long> id, ArrayList<String> msg, ArrayList<Integer> pos, ArrayList<Integer> max, ArrayList<Boolean> sst){
		//edit massivs
		this.id = (ArrayList<Long>) id.clone();
		this.msg = (ArrayList<String>) msg.clone();
		this.pos = (ArrayList<Integer>) pos.clone();
		this.max = (ArrayList<Integer>) max.clone();
		this.sst = (ArrayList<Boolean>) sst.clone();
		int id_s = id.size();
		//add new
		for (int i=0;i<id_s;i++){
			// Only ids without a row get a new row and listeners; rows that already exist keep
			// theirs.
			if (!view_id.contains(id.get(i))){
				//new widget
				final View v_id = dialog.getLayoutInflater().inflate(R.layout.progress_item, null);
				view_id.add(id.get(i));
				progress_item.add(v_id);
				main_layout.addView(v_id);
				ImageButton button1 = (ImageButton)v_id.findViewById(R.id.button1);
				ImageButton button2 = (ImageButton)v_id.findViewById(R.id.button2);
				//set button 1 param
				if (sst.get(i) == true)
					button1.setBackgroundDrawable(i_pause);
				else button1.setBackgroundDrawable(i_start);
				// A running task gets code 16 and is marked paused; a paused task gets code 17 and
				// is marked running. The icon changes at once, without waiting for the shell call.
				button1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View p1) {
						final int pos = getButtonPos(p1,R.id.button1);
						final long pid = FileProgressDialog.this.id.get(pos);
						if (FileProgressDialog.this.sst.get(pos) == true){
							(new Thread(new Runnable() {
								@Override
								public void run() {
									// The shell call runs off the click thread. The id was read
									// at the click, before a later update could change the lists.
									Shell.startCommand(context.getApplicationInfo().nativeLibraryDir + "/libkill.so 16 " + Long.toString(pid));
								}
							})).start();
							// This local flag holds only until the next updateProgress, which
							// replaces sst with the caller's list.
							FileProgressDialog.this.sst.set(pos,false);
							((ImageButton)p1).setBackgroundDrawable(i_start);
						}
						else {
							(new Thread(new Runnable() {
								@Override
								public void run() {
									Shell.startCommand(context.getApplicationInfo().nativeLibraryDir + "/libkill.so 17 " + Long.toString(pid));
								}
							})).start();
							FileProgressDialog.this.sst.set(pos,true);
							((ImageButton)p1).setBackgroundDrawable(i_pause);
						}
					}

				});
				//set button 2
				button2.setBackgroundDrawable(i_stop);
				// Stop sends code 2. The row stays until an update leaves its id out.
				button2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View p1) {
						final int pos = getButtonPos(p1,R.id.button2);
						final long pid = FileProgressDialog.this.id.get(pos);
						(new Thread(new Runnable() {
							@Override
							public void run() {
								Shell.startCommand(context.getApplicationInfo().nativeLibraryDir + "/libkill.so 2 " + Long.toString(pid));
							}
						})).start();
					}

				});
				
				switch (HexStaticVals.theme){
					case 0:
						((ProgressBar)v_id.findViewById(R.id.progress1)).getProgressDrawable().setColorFilter(Color.rgb(50,50,50), PorterDuff.Mode.SRC_IN);	
						v_id.findViewById(R.id.separator).setBackgroundColor(0xFF333333);
						break;
					case 1:
						((ProgressBar)v_id.findViewById(R.id.progress1)).getProgressDrawable().setColorFilter(Color.rgb(186,186,186), PorterDuff.Mode.SRC_IN);	
						v_id.findViewById(R.id.separator).setBackgroundColor(0xFFBABABA);
						break;
				}
			}
		}
		//update 
		for (int i=0;i<view_id.size();i++){
			// The i-- step makes the loop check the entry that moved into slot i. Example: view_id
			// [5,7,9] and id [9]. At i=0, 5 is removed and i goes back to 0; then 7 is removed and
			// i goes back to 0 again; 9 is kept.
			if (!id.contains(view_id.get(i))){
				main_layout.removeView(progress_item.get(i));
				progress_item.remove(i);
				view_id.remove(i--);
			} else {
				// idx is the row's position in the new lists, so the row for id 9 in the example
				// reads max[0], pos[0] and msg[0].
				int idx = id.indexOf(view_id.get(i));
				View v_id = progress_item.get(i);
				TextView text = (TextView) v_id.findViewById(R.id.textView1);
				ProgressBar pbar = (ProgressBar)v_id.findViewById(R.id.progress1);
				pbar.setMax(max.get(idx));
				pbar.setProgress(this.pos.get(idx));
				text.setText(msg.get(idx));
			}
		}
	}
}
