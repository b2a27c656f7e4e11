/*
 * Builds the file manager page by wrapping the content view inherited from FileFragmentTemplate in
 * a frame that has a header, a back button and two separators colored by theme, and it reloads the
 * file list each time the page resumes.
 */
package com.zalneto.hexedit.filemanager;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalneto.hexedit.HexStaticVals;
import com.zalneto.hexedit.R;

public class FileFragment extends FileFragmentTemplate {
		
	// UI elements	
	private TextView headerTextView;
	private ImageButton button;

	/**
	 * headerTextView and button are set only in onCreateView, so these two overrides must not run
	 * before the view is created.
	 */
	@Override
	protected void setHeaderText(String txt){ headerTextView.setText(txt);}
	
	@Override
	protected void setButtonEnabled(boolean enabled){ button.setEnabled(enabled); }
	
	// setup UI
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.dialog_file_manager_path, container, false);
		
		LinearLayout layout = (LinearLayout)view.findViewById(R.id.content_layout);
		// The template's own view is placed inside content_layout, so its content sits between
		// this header and the separators.
		layout.addView(super.onCreateView(inflater, container, savedInstanceState));

		headerTextView = (TextView)view.findViewById(R.id.textView1);
		button = (ImageButton)view.findViewById(R.id.imageButton);
					
		Drawable icon = context.getResources().getDrawable(R.drawable.outline_west_black_36);
									
		// Theme 0 gets dark separators; theme 1 gets light ones and tints the back icon white; any
		// other value leaves the separators and icon as the layout defines them.
		switch(HexStaticVals.theme){
		case 0:
			view.findViewById(R.id.separator1).setBackgroundColor(0xff333333);
			view.findViewById(R.id.separator2).setBackgroundColor(0xff333333);
			break;

		case 1:
			view.findViewById(R.id.separator1).setBackgroundColor(0xffbababa);
			view.findViewById(R.id.separator2).setBackgroundColor(0xffbababa);
			icon.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
			break;
		}
				
		button.setBackgroundDrawable(icon);
		button.setOnClickListener(
				new View.OnClickListener(){
					@Override public void onClick(View view){ backButton(); }
				}
		);
		
		return view;
	}
	
	/**
	 * super.onResume runs first, so the template is ready before the list is requested.
	 */
	@Override
	public void onResume(){
		super.onResume();
		
		// show front files list
		view_files_list();
	}
	
}
