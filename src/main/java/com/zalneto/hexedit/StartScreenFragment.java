/*
 * Builds the start screen with an open button and a settings button. It picks the phone or tablet
 * layout and tints and sizes each button's icon by theme and device. Taps go to the listener given
 * through setOnClickListener and do nothing while none is set.
 */
package com.zalneto.hexedit;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

public class StartScreenFragment extends Fragment
{
	private OnClickListener listener;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final Context context = getActivity();
		View view;
		// device 1 is a tablet
		if(HexStaticVals.device != Utils.DEV_TABLE) view = inflater.inflate(R.layout.activity_start_screen, container, false);
		else view = inflater.inflate(R.layout.activity_start_screen_tab, container, false);
		Drawable drawable = context.getResources().getDrawable(R.drawable.dir);
		Drawable drawable2 = context.getResources().getDrawable(R.drawable.settings);
		Button button_open = view.findViewById(R.id.button1);
		Button button_settings = view.findViewById(R.id.button2);
		
		// Theme 0 tints both icons dark grey on the light selector background and theme 1 tints
		// them white on the dark one; any other value leaves the icons untinted and the layout's
		// backgrounds in place.
		switch (HexStaticVals.theme)
		{
			case 0: //default
			{ 
				drawable.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
				drawable2.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
				button_open.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.image_button_selector));
                button_settings.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.image_button_selector));			
				break;
			}
			case 1: 
			{ 
				drawable.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
				drawable2.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
				button_open.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.image_button_selector_dark));
                button_settings.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.image_button_selector_dark));				
				break; 
			}			
		}
		
		// setCompoundDrawables draws nothing for a drawable without bounds, so each device type
		// sets them here. On a phone an icon spans 7dp to 48dp across and 42dp down, on a tablet
		// 12dp to 72dp and 64dp; any other device value leaves no bounds.
		switch (HexStaticVals.device)
		{
			case Utils.DEV_PHONE: 
			{
				Rect bounds = new Rect(Utils.dp_to_px(context, 7), 0, Utils.dp_to_px(context, 48), Utils.dp_to_px(context, 42));
				drawable.setBounds(bounds);
				drawable2.setBounds(bounds);
				break;
			}
			case Utils.DEV_TABLE:
			{
				Rect bounds = new Rect(Utils.dp_to_px(context, 12), 0, Utils.dp_to_px(context, 72), Utils.dp_to_px(context, 64));
				drawable.setBounds(bounds);
				drawable2.setBounds(bounds);
				break;
			}
		}
		button_open.setCompoundDrawables(drawable, null, null, null);
		button_settings.setCompoundDrawables(drawable2, null, null, null);
		
		button_open.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view)
			{
				if(listener != null) listener.onOpenClick(); 
			}
		});
		
		button_settings.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view)
			{
				if(listener != null) listener.onSettingsClick(); 
			}
		});
		
        return view;
    }
	
	public interface OnClickListener 
    {
        void onOpenClick();
		void onSettingsClick();
    }
	
	/**
	 * Replaces any earlier listener; passing null turns the buttons off.
	 */
	public void setOnClickListener(OnClickListener listener) 
	{
        this.listener = listener;
    }
}
