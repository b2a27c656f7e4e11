/*
 * Shows one row per background operation, each with a message, a progress bar, a play/pause toggle
 * and a stop button. onCreate must run before updateProgress, because it sets up the layout, the
 * icons and the dialog reference. Each updateProgress call replaces the snapshot lists, adds rows
 * for new ids, removes rows for ids that are gone, and refreshes the remaining bars and texts.
 * Each button finds its row through getButtonPos, reads the id at that index in the latest
 * snapshot, and runs the native helper with that id on a new thread.
 */
package com.zalneto.hexedit;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

// класс для диалогового окна с прогрессбарами
// выводит список файлов, обрабатываемых программой
public class FileProgressDialog extends Dialog {
	/**
	 * Used for resources in onCreate and for the native library directory in the click handlers.
	 */
	private Context context; 
	
	private Drawable i_stop;
	private Drawable i_start;
	private Drawable i_pause;
	
	/**
	 * id, msg, max, pos and sst are parallel lists sharing one index, replaced as a whole by
	 * updateProgress; sst true means running and shows the pause icon.
	 */
	private ArrayList<Long> id = new ArrayList<Long>();
	private ArrayList<String> msg = new ArrayList<String>();
	private ArrayList<Integer> max = new ArrayList<Integer>();
	private ArrayList<Integer> pos = new ArrayList<Integer>();
	private ArrayList<Boolean> sst = new ArrayList<Boolean>();
	/**
	 * progress_item and view_id are parallel: row i's view and the id it was built for, kept in
	 * creation order, which may differ from the order of id.
	 */
	private ArrayList<View> progress_item = new ArrayList<View>();
	private ArrayList<Long> view_id = new ArrayList<Long>();
	private LinearLayout main_layout;
	private Dialog dialog;
	
	public FileProgressDialog(Context context) {
		super(context);
		this.context = context;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Resources r = context.getResources();
		i_start = r.getDrawable(R.drawable.play);
		i_stop = r.getDrawable(R.drawable.stop);
		i_pause = r.getDrawable(R.drawable.pause);
		// Theme 0 tints the icons dark grey and theme 1 white; any other value leaves them
		// untinted.
		switch(HexStaticVals.theme) {
			case 0:
				i_start.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
				i_pause.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
				i_stop.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
				break;
			case 1:
				i_start.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
				i_pause.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
				i_stop.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
				break;
		}
		
		dialog = this;
		
		this.getWindow();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_multi_progress);
		
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(false);
		
		main_layout = (LinearLayout) this.findViewById(R.id.main_layout);
        
		getWindow().setLayout(Utils.get_dlg_width(context), ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * Finds the row holding button v, then maps that row's id to its index in the latest id list.
	 * For example, rows built for ids [7,9] with a current list [9,7]: a click in row 0 gives id 7
	 * and returns 1. Returns 0 if no row matches.
	 */
	private int getButtonPos(final View v,int res_id) {
		for (int i=0;i<sst.size();i++) {
			if (v.equals(progress_item.get(i).findViewById(res_id))) return id.indexOf(view_id.get(i));
		}
		return 0;
	}
	
	public synchronized void updateProgress(ArrayList<Long> id1,ArrayList<String> msg1,ArrayList<Integer> pos1,ArrayList<Integer> max1,ArrayList<Boolean> sst1) {
		
		// Shallow copies, so later changes the caller makes to its own lists don't alter this
		// snapshot.
		this.id = (ArrayList<Long>)id1.clone();
		this.msg = (ArrayList<String>)msg1.clone();
		this.pos = (ArrayList<Integer>)pos1.clone();
		this.max = (ArrayList<Integer>)max1.clone();
		this.sst = (ArrayList<Boolean>)sst1.clone();
		
		// добавление недостающих строк
		int len = id.size();
		for (int i=0;i<len;i++) {
			// A row is built only once per id; existing rows keep their listeners and are only
			// refreshed in the loop below.
			if (!view_id.contains(id.get(i))) { 
				final View v = dialog.getLayoutInflater().inflate(R.layout.progress_item, null);
				
				view_id.add(id.get(i));
				progress_item.add(v);
				main_layout.addView(v);
				final ImageButton button1 = (ImageButton)v.findViewById(R.id.button1);
				ImageButton button2 = (ImageButton)v.findViewById(R.id.button2);
				
				// різним кнопкам задаємо різні стилі
				if (sst.get(i)) {
					button1.setBackgroundDrawable(i_pause);
				} else {
					button1.setBackgroundDrawable(i_start);
				}
				button1.setOnClickListener(new View.OnClickListener() {
					public void onClick(final View v) {
						// The index is resolved at click time because later updates may reorder
						// the id list.
						final int pos = getButtonPos(v,R.id.button1);
						final Boolean st = sst.get(pos);
						final long pid = id.get(pos);
						
						if (st) { // если включен, то выключаем
							// The command runs on its own thread to keep the UI thread free. The
							// id read at the click is passed as the target.
							new Thread(new Runnable(){
							@Override
							public void run() {
								String bin = context.getApplicationInfo().nativeLibraryDir + "/libkill.so";
								// The command is the helper path, code 16, then the id; the local
								// state and icon flip right away without waiting for the command.
								String cmd = bin + " 16 " + Long.toString(pid);
								Shell.startCommand(cmd);
							}}).start();
							sst.set(pos, false);
							// зміна кнопки
							button1.setBackgroundDrawable(i_start);
						} else { // если выключен, то включаем
							new Thread(new Runnable(){
							@Override
							public void run() {
								String bin = context.getApplicationInfo().nativeLibraryDir + "/libkill.so";
								String cmd = bin + " 17 " + Long.toString(pid);
								Shell.startCommand(cmd);
							}}).start();
							sst.set(pos, true);
							// зміна кнопки
							button1.setBackgroundDrawable(i_pause);
						}
					}
				});
				
				button2.setBackgroundDrawable(i_stop);
				// Sends code 2; the row is not removed here but disappears once a later update
				// stops listing the id.
				button2.setOnClickListener(new View.OnClickListener() {
					public void onClick(final View v) {
						final int pos = getButtonPos(v,R.id.button2);
						final long pid = id.get(pos);
						new Thread(new Runnable(){
							@Override
							public void run() {
								String bin = context.getApplicationInfo().nativeLibraryDir + "/libkill.so";
								String cmd = bin + " 2 " + Long.toString(pid);
								Shell.startCommand(cmd);
							}}).start();
					}
				});
				
				switch(HexStaticVals.theme) {
					case 0:
						// задаем стиль для прогрессбара
						ProgressBar pb = (ProgressBar) v.findViewById(R.id.progress1);
						pb.getProgressDrawable().setColorFilter(Color.rgb(0x32, 0x32, 0x32), PorterDuff.Mode.SRC_IN);
						
						// разделитель
						View sepv = v.findViewById(R.id.separator);
						sepv.setBackgroundColor(0xFF333333);
						break;
					case 1:
						// окрашиваем прогрессбар в нужный цвет
						pb = (ProgressBar) v.findViewById(R.id.progress1);
						pb.getProgressDrawable().setColorFilter(Color.rgb(0xBA, 0xBA, 0xBA), PorterDuff.Mode.SRC_IN);
						// разделитель
						sepv = v.findViewById(R.id.separator);
						sepv.setBackgroundColor(0xFFBABABA);
						break;
				}
			}
		}
		
		// удаляем ненужные строки
		for (int i=0;i<view_id.size();i++) {
			if (!id.contains(view_id.get(i))) {
				main_layout.removeView(progress_item.get(i));
				progress_item.remove(i);
				view_id.remove(i);
				i--;
			} else {
				// обновляем данные в таблице
				int position = id.indexOf(view_id.get(i));
				View v = progress_item.get(i);
				TextView text = (TextView)v.findViewById(R.id.textView1);
				ProgressBar progress = (ProgressBar)v.findViewById(R.id.progress1);
				progress.setMax(max.get(position));
				progress.setProgress(pos.get(position));
				text.setText(msg.get(position));
			}
		}
	}
}
