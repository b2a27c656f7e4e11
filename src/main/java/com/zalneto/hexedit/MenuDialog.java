/*
 * Builds a list dialog entirely in code: an optional header with a themed separator above a
 * ListView of text rows, each with an optional icon. onCreate sets the window to six sevenths of
 * the screen width. It hands the caller's lists to an inner ArrayAdapter, so the adapter and the
 * caller share them. A row tap passes its position to the listener set with
 * setOnItemClickListener, and deleteItem removes a row from both shared lists.
 */
package com.zalneto.hexedit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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

public class MenuDialog extends Dialog
{
	/**
	 * The caller's list itself; deleteItem removes from it.
	 */
	private ArrayList<String> items = null;//элементы меню
	/**
	 * May be null; when given, it needs an entry for every position in items.
	 */
	private ArrayList<Drawable> icons = null;//иконки меню
	
	private String header = null;//заголовок диалогового окна
	
	private MyListAdapter adapter;
	
	private onItemClickListener listener;
	
	public interface onItemClickListener
	{
		public void onItemClick(int which);
	};
	
	private Context context;
	
	/**
	 * The four constructors differ only in which of header and icons stay null. context must be an
	 * Activity, since onCreate casts it to read the screen width.
	 */
	public MenuDialog(Context context, ArrayList<String> items)
	{
        super(context);
		
		this.context = context;
		
		this.items = items;
	}
	
	public MenuDialog(Context context, ArrayList<String> items, ArrayList<Drawable> icons)
	{
        super(context);

		this.context = context;

		this.items = items;
		this.icons = icons;
	}
	
	public MenuDialog(Context context, String header, ArrayList<String> items)
	{
        super(context);

		this.context = context;
		
		this.items = items;
		
		this.header = header;
	}
	
	public MenuDialog(Context context, String header, ArrayList<String> items, ArrayList<Drawable> icons)
	{
        super(context);

		this.context = context;

		this.items = items;
		this.icons = icons;
		
		this.header = header;
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
		
		Window window = getWindow();
        // Must be called before setContentView below, as Android rejects window features once
        // content is set.
        requestWindowFeature(window.FEATURE_NO_TITLE);
		
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lllayoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		ll.setLayoutParams(lllayoutparams);
		
		if (header != null)//добавляем заголовок
		{
			//заголовок
			TextView head = new TextView(context);
			LinearLayout.LayoutParams head_llparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			
			//для вставки
			float dens = context.getApplicationContext().getResources().getDisplayMetrics().density;
			
			// Scales five units by density plus 0.5: at density 2 each margin is (2 + 0.5) * 5 =
			// 12 pixels after truncation.
			head_llparams.setMargins(0, (int)((dens + 0.5f) * 5), 0, (int)((dens + 0.5f) * 5));
			head.setLayoutParams(head_llparams);
			
			head.setTextSize(25);
			head.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			
			head.setText(header);
			
			ll.addView(head);
			
			//отделитель
			View line = new View(context);
			// Separator height follows the same rule: (2 + 0.5) * 2 = 5 pixels at density 2.
			line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)((dens + 0.5f) * 2)));
	
			if (HexStaticVals.theme == 0)//светлая
			{
				line.setBackgroundColor(Color.rgb(50, 50, 50));
			}
			else if (HexStaticVals.theme == 1)//темная
			{
				line.setBackgroundColor(0x7fBABABA);
			}
			
			ll.addView(line);
		}
		
		//Создадим список
		ListView lst = new ListView(context);
		LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		lst.setLayoutParams(llparams);
		
		ll.addView(lst);
		
		setContentView(ll);
		
		//установим ширину окна
		Activity mainActivity = (Activity) context;
		WindowManager wm = (WindowManager) mainActivity.getSystemService(Context.WINDOW_SERVICE);
		
		int height = LinearLayout.LayoutParams.WRAP_CONTENT;
		int width = wm.getDefaultDisplay().getWidth();
		// Integer arithmetic: a 1080-pixel display gives 6480 / 7 = 925 pixels.
		width = width * 6 / 7;
		
		getWindow().setLayout(width, height);

		lst.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View p1, int p2, long p3)
            {
				// listener is called without a null check, so it must be set before any row is
				// tapped.
				listener.onItemClick(p2);
            }
        });
		
		adapter = new MyListAdapter(context, items, icons);
        lst.setAdapter(adapter);
    }
	
	/**
	 * Works only after onCreate has created the adapter; removing also changes the caller's items
	 * and icons lists.
	 */
	public void deleteItem(int index)
	{
		adapter.remove(index);
	}
	
	public void setOnItemClickListener(onItemClickListener listener)
	{
		this.listener = listener;
	}
	
	private class MyListAdapter extends ArrayAdapter<String>
	{
		private final Context context;
		private final ArrayList<String> values;
		private final ArrayList<Drawable> icons;
		
		private boolean icons_enable = false;
		
		public MyListAdapter(Context context, ArrayList<String> values, ArrayList<Drawable> icons)
		{
			super(context, R.layout.menu_list_item, values);
			
			this.context = context;
			this.values = values;
			this.icons = icons;
			
			// A non-null icon list switches icons on for every row.
			if (icons != null)
				icons_enable = true;
		}
		public void remove(int index)
		{
			values.remove(index);
			if (icons_enable)
			{
				icons.remove(index);
			}
			
			super.notifyDataSetChanged();
		}
		@Override
		public View getView(int pos, View convertView, ViewGroup parent)
		{
			// A new row is inflated on every call; convertView is not reused.
			LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.menu_list_item, parent, false);
			TextView textView = (TextView) rowView.findViewById(R.id.label);
			ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
			textView.setText(values.get(pos));
			
			if (icons_enable)
			{
				Drawable dr = icons.get(pos);
				// The icon is tinted dark grey on the light theme and white on the dark one; with
				// theme -1 it keeps its own colours.
				if (HexStaticVals.theme == 0)//светлая тема
					dr.setColorFilter(0xff333333, PorterDuff.Mode.SRC_ATOP);
				if (HexStaticVals.theme == 1)//темная
					dr.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
					
				imageView.setImageDrawable(dr);
			}
			else
			{
				// Without icons the image view is removed from the row's layout.
				imageView.setVisibility(View.GONE);
			}

			return rowView;
		}
	} 
}
