/*
 * Builds a list dialog entirely in code: an optional centered header with a themed separator above
 * a ListView. Each row comes from the inner adapter, which shows an icon tinted for the theme, or
 * hides the icon when no icon list was given. The window is sized to six sevenths of the display
 * width. A tap or long press passes the row position to the listener set through
 * setOnMenuListener, which must be set before the user touches a row. The four constructors differ
 * only in whether a header and icons are supplied; a null header leaves out both header and
 * separator.
 */
package com.zalneto.hexedit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class MacroActionsDialog extends Dialog{
		
	/**
	 * When not null, the icons are matched to items by index.
	 */
	ArrayList<Drawable> icons = null;
	ArrayList<String> items;
	String header = null;
	
	private Context context;
	
	public MacroActionsDialog(Context context, String header, ArrayList<String> items) {
		super(context);
		this.context = context;
		this.items = items;
		this.header = header;
	}	
	
	public MacroActionsDialog(Context context, String header, ArrayList<String> items, ArrayList<Drawable> icons) {
		super(context);
		this.context = context;
		this.items = items;
		this.icons = icons;
		this.header = header;
	}
	
	public MacroActionsDialog(Context context, ArrayList<String> items) {
		super(context);
		this.context = context;
		this.items = items;
	}
	
	public MacroActionsDialog(Context context, ArrayList<String> items, ArrayList<Drawable> icons) {
		super(context);
		this.context = context;
		this.items = items;
		this.icons = icons;
	}
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow();
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams root_param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        root.setLayoutParams(root_param);
        
        if (header != null){        		        	
        	final TextView head = new TextView(context);
        	LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        	// The margins are 5 * (density + 0.5) px; at density 2.0 that is 12.5, cut to 12 px.
        	param.setMargins(0, (int)(5*(context.getApplicationContext().getResources().getDisplayMetrics().density + 0.5f)), 0, (int)(5*(context.getApplicationContext().getResources().getDisplayMetrics().density + 0.5f)));
        	head.setLayoutParams(param);  
        	head.setTextSize(25);        	
            head.setGravity(Gravity.CENTER);
            head.setText(header);        	
            root.addView(head);
        	
            View separator = new View(context);
            // The separator height uses the same formula: at density 2.0, 2 * 2.5 gives 5 px.
            separator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(2*(context.getApplicationContext().getResources().getDisplayMetrics().density + 0.5f))));
            // Only themes 0 and 1 set a separator color.
            switch(HexStaticVals.theme){
	        	case 0:
	        		separator.setBackgroundColor(Color.rgb(50, 50, 50));
	        		break;
        		case 1:
	    			separator.setBackgroundColor(0x7FBABABA);
			        break;
	        }
            root.addView(separator);
        }
        
        final ListView list = new ListView(context);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        list.setLayoutParams(param);
        root.addView(list);
        setContentView(root);
	
        int devWidth, newWidth;
        Activity dlg_activity = (Activity)context;
        WindowManager wm = (WindowManager) dlg_activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        devWidth = display.getWidth();
        // Multiplying before dividing keeps the integer result close: 1080 * 6 / 7 = 925.
        newWidth = devWidth*6/7;
        
        MyListAdapter adapter = new MyListAdapter(context, items, icons);        
        
        // The window size is set after setContentView, and the height follows the content.
        getWindow().setLayout(newWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
			public void onItemClick(AdapterView<?> adapterView, View itemClicked, int position, long id) {
        		// The position is the index into items and icons.
        		listener.onItemClick(position);        		
			}
		});
        
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View itemClicked, int position, long id) {
				listener.onItemLongClick(position);
				// Returning true consumes the long press, so a plain click is not also delivered.
				return true;
			}        	
        });
                
        list.setAdapter(adapter);
	}
	
	
	//адаптер списка пунктов меню
	private class MyListAdapter extends ArrayAdapter<String> {
		private final Context context;
		private final ArrayList<String> values;
		private final ArrayList<Drawable> icons;
		/**
		 * True only when an icon list was passed in.
		 */
		private boolean icons_enable;
		
		//конструктор
		public MyListAdapter(Context context, ArrayList<String> values, ArrayList<Drawable> icons) {
			super(context, R.layout.menu_list_item, values);
			this.icons_enable = false;
			this.context = context;			
			this.values = values;
			this.icons = icons;
			if (icons != null)
				icons_enable = true;
		}
		
		//создание view строки из layout menu_list_item
		//для каждого элемента списка своя картинка и свой текст
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call; convertView is not reused.
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.menu_list_item, parent, false);
			TextView textView = (TextView)rowView.findViewById(R.id.label);			
			ImageView imageView = (ImageView)rowView.findViewById(R.id.icon);
			textView.setText(values.get(position));
			if (icons_enable){
				// The icon list must hold at least as many entries as values, because it is
				// indexed by the same position.
				Drawable icon = icons.get(position);
				switch (HexStaticVals.theme){
					case 0:
						icon.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
						break;
					case 1:
						icon.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
				        break;
				}
				imageView.setImageDrawable(icon);
			}
			else
				imageView.setVisibility(ImageView.GONE);
			return rowView;
		}
	}
	
	/**
	 * Reports the row position for taps and long presses.
	 */
	public interface onItemClickListener{
    	public void onItemClick(int position);
    	public void onItemLongClick(int position);
    }
    
    /**
     * Called without a null check from both list listeners.
     */
    private onItemClickListener listener;
    
    public void setOnMenuListener(onItemClickListener l){
    	listener = l;
    }
}
