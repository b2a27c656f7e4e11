/*
 * Keeps a list of named address labels for the buffer being edited and lets the user jump to them,
 * peek at their value, edit them, reorder them by drag and drop, and save or load them as
 * templates. Each label is five hex strings kept in parallel lists that the fragment and
 * MyListAdapter share. A field may be empty, a hex constant, or "M" plus another label's name.
 * get_label_addr and get_label_addr_str turn those strings into an address, which can mean
 * following a little-endian pointer read through HexValsEdit, and pass it to an OnFindListener.
 * Labels persist in a tagged text file with one block per edited file; onCreateView loads it and
 * onClose or onDestroy rewrites it.
 */
package com.zalneto.hexedit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import androidx.fragment.app.FragmentActivity;
import android.view.Display;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalneto.hexedit.hexeditor.HexValsEdit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * The host must call setVals before the view is created, because loading and saving match blocks
 * by the buffer's FILENAME. It must call setOnFindListener before Goto is picked, because
 * go_to_label calls the listener directly.
 */
public class AddressLabelFragment extends Fragment{
	/**
	 * Root folder on external storage for the label store. create_temp_path builds it and its
	 * parent one level at a time.
	 */
	private String temp_path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.zalneto.hexedit/labels";
	/**
	 * Shared store holding one L...E block per edited file, keyed by its P line. onCreateView
	 * reads the current file's block and save_to_file splices it back.
	 */
	private String temp_file = temp_path + "/labels";
	/**
	 * Folder of template files, each holding a single block written by save_template_dialog.
	 */
	private String template_path = temp_path + "/templates";
	
	private ListView list1;
	private MyListAdapter adapter;
	private ImageButton button1;
	
	/**
	 * Five parallel lists in which index i of every list describes the same label. These are the
	 * very lists the adapter mutates, so every add, set, remove, swap and clear must touch all
	 * five. Values stay as typed strings and are resolved only on use.
	 */
	private ArrayList<String> LABELS_NAMES = new ArrayList<String>();
	private ArrayList<String> LABELS_OFFSET_ADDRS = new ArrayList<String>(); 
	private ArrayList<String> LABELS_ADDRS = new ArrayList<String>();
	private ArrayList<String> LABELS_SIZES = new ArrayList<String>();
	private ArrayList<String> LABELS_INDERECT_SIZES = new ArrayList<String>();
	
	private HexValsEdit now_vals;
	private final char tag_path = 'P';
	private final char tag_name = 'N';
	private final char tag_label = 'L';
	private final char tag_end = 'E';
	private final char tag_end_label = 'Z';
	private final char tag_offset = 'O';
	private final char tag_addr = 'A';
	private final char tag_size = 'S';
	private final char tag_indir_size = 'I';
	private final int radix = 16;
	
	private Drawable drawable_go_to;
	private Drawable panel_open;
	private Drawable panel_add;
	private Drawable panel_save;
	private Drawable panel_goto;
	private Drawable panel_goto_small;
	
	private Context context;
	/**
	 * Row where the current drag started; the long click sets it and processDrop reads it.
	 */
	private int NOW_ITEM = 0;
	
	private OnFindListener listener;
	
	public void setVals(HexValsEdit vals)
	{
		now_vals = vals;
	}
	
	/**
	 * Saves the current labels into the shared store; onDestroy runs the same save.
	 */
	public void onClose()
	{
		save_to_file(temp_file, false); 
	}
	
	@Override
	public void onDestroy()
	{
		save_to_file(temp_file, false); 
		super.onDestroy();
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
		View v = inflater.inflate(R.layout.dialog_addr_labels, null);
		
		context = getActivity();
		Resources r = context.getResources();
		
		panel_goto = r.getDrawable(R.drawable.go_to);
		panel_goto_small = r.getDrawable(R.drawable.go_to_small);
		panel_add = r.getDrawable(R.drawable.add);
		panel_save = r.getDrawable(R.drawable.save);
		panel_open = r.getDrawable(R.drawable.open);
		drawable_go_to = r.getDrawable(R.drawable.go_to);
		
		button1 = (ImageButton)v.findViewById(R.id.button1);
		ImageButton button2 = (ImageButton)v.findViewById(R.id.button2);
		ImageButton button3 = (ImageButton)v.findViewById(R.id.button3);
		
		list1 = (ListView)v.findViewById(R.id.listView1);
		
		// The adapter must exist before view_from_file runs at the end of this method, since that
		// method clears and fills the lists through it.
		adapter = new MyListAdapter(context, LABELS_NAMES,LABELS_ADDRS,LABELS_SIZES,LABELS_OFFSET_ADDRS,LABELS_INDERECT_SIZES);
		list1.setAdapter(adapter);
		
		Activity activity = getActivity();
		Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    int height = display.getHeight();
		// The list takes half the display height.
		list1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height/2));
		
		Utils.buttonEffect(button1);
	    Utils.buttonEffect(button2);
	    Utils.buttonEffect(button3);
	    
	    // Theme 0 tints icons dark grey and theme 1 tints them white; any other value keeps the
	    // drawables' own colours. The tint goes on the shared drawable objects, so rows drawn
	    // later by getView carry it too.
	    switch(HexStaticVals.theme)
        {
        case 0:
        	v.findViewById(R.id.bottom_separator).setBackgroundColor(0xff333333);
        	button1.setBackgroundResource(R.drawable.small_button_selector);
        	button2.setBackgroundResource(R.drawable.small_button_selector);
        	button3.setBackgroundResource(R.drawable.small_button_selector);
        	
        	drawable_go_to.setColorFilter(0xff333333, PorterDuff.Mode.SRC_ATOP);
        	
        	panel_goto.setColorFilter(0xff333333, PorterDuff.Mode.SRC_ATOP);
        	panel_goto_small.setColorFilter(0xff333333, PorterDuff.Mode.SRC_ATOP);
        	panel_add.setColorFilter(0xff333333, PorterDuff.Mode.SRC_ATOP);
        	panel_save.setColorFilter(0xff333333, PorterDuff.Mode.SRC_ATOP);
    		panel_open.setColorFilter(0xff333333, PorterDuff.Mode.SRC_ATOP);
        break;
        case 1:
        	v.findViewById(R.id.bottom_separator).setBackgroundColor(0xffbababa);
        	button1.setBackgroundResource(R.drawable.small_button_selector_dark);
        	button2.setBackgroundResource(R.drawable.small_button_selector_dark);
        	button3.setBackgroundResource(R.drawable.small_button_selector_dark);
        	
        	drawable_go_to.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
        	
        	panel_goto.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
        	panel_goto_small.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
        	panel_add.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
        	panel_save.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
    		panel_open.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
        	break;
        }
        
		button1.setBackgroundDrawable(panel_add);
		button2.setBackgroundDrawable(panel_save);
		button3.setBackgroundDrawable(panel_open);
		
		button1.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				new_label_dialog();
			}
		});
		
		button2.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				save_template_dialog();
			}
		});
		
		button3.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				open_template_dialog();
			}
		});
		
		list1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	    	@Override
	    	public void onItemClick(AdapterView<?> parent, final View itemClicked, 
		        final int position, long id) {
	    		
	    		show_menu(position);
	    	}
	    });
		
		setupDragDrop();
		
		// Folders and the store file are made before reading, so a first run finds an empty file
		// and loads an empty list.
		create_temp_path();
		view_from_file(temp_file, false);
		
		return v;
	}
	
	private void show_menu(final int pos)
	{
		
		// The item order fixes the indices switched on below: 0 Goto, 1 Show value, 2 Edit, 3
		// Delete. Delete takes effect at once through the adapter.
		final String my_items [] = new String[]{"Goto","Show value","Edit label","Delete label"};
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
	    
		alertDialog.setItems(my_items, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int item) { 

			    switch(item)
			    {
				    case 0:
				    	go_to_label(pos);
				    break;
				    case 1:
				    	show_label_value(pos);
				    break;
				    case 2:
				    	edit_label_dialog(pos);
			    	break;
				    case 3:
				    	adapter.remove(pos);
			    	break;
			    }
			    dialog.cancel();
		    }
		});
	    
	    alertDialog.create();
	    alertDialog.show();
	}
	
	/**
	 * Reads up to eight bytes at the label's resolved address and shows them as one little-endian
	 * hex number. Example: size 2 with bytes 34 12 shows 1234, and size 20 is cut to 8 so the
	 * value fits a long.
	 */
	private void show_label_value(int position)
	{
		long addr = get_label_addr(position);
		if (addr == -1)
			return;
		
		// The size field goes through the same resolver, so it may also be a constant or an M
		// reference.
		int size = (int)get_label_addr_str(LABELS_SIZES.get(position));
		
		if (size == -1)
			return;
		
		if (size > 8)
			size = 8;
		
		byte[] buff = new byte[size];
		now_vals.read(buff, addr, buff.length);
		
		long zn = 0;
		
		for (int i = 0; i < buff.length; i++)
			zn |= (long)(buff[i] & 0xff) << (i*8);
		
		Toast toast = Toast.makeText(context.getApplicationContext(),  Long.toString(zn, 16), Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER,0,0);
		toast.show();
	}
	
	/**
	 * Passes the resolved address and resolved size to the listener. When the address fails, the
	 * resolver has already shown a message and nothing is sent.
	 */
	private void go_to_label(int position)
	{
		long addr = get_label_addr(position); 
		if (addr == -1)
			return;
		
		listener.onFind(addr,
						(int)get_label_addr_str(LABELS_SIZES.get(position)));
	}
	
	/**
	 * Resolves one field string to a number, following at most one M reference into the same kind
	 * of field of the named label. The value found there must be plain hex, so a chain such as
	 * A=Mx, where x's A is My, fails with an incorrect-value message. Returns -1 on any failure.
	 */
	private long get_val_for_name(String buff, ArrayList<String> names, ArrayList<String> mass)
	{
		long l = -1;
		if (buff.isEmpty())
		{
			l = 0;
		}
		else
		{
			if (buff.charAt(0) == 'M')
			{
				int index = names.indexOf(buff.substring(1));
				if (index == -1)
				{
					show_msg_label_not_found(buff.substring(1));
					return l;
				}
				buff = mass.get(index);
			}
			
			// An empty referenced field passes constant_check, because no character fails it.
			// Long.parseLong then rejects the empty string, so referencing a label whose field is
			// empty yields -1 with a message.
			if (constant_check(buff))
			{
				try {
					l = Long.parseLong(buff, 16);
				} catch (NumberFormatException e) {
					show_msg_incorect_value(buff);
				}
			}
			else
				show_msg_incorect_value(buff);
		}
		
		return l;
	}
	
	/**
	 * With a nonzero indir_size, replaces addr with the indir_size bytes stored there, read
	 * little-endian, then subtracts offset. Example: addr 100, indir_size 4, bytes 00 20 00 00 at
	 * 0x100 and offset 10 give 0x2000 - 0x10 = 0x1FF0. With indir_size 0 it only subtracts.
	 */
	private long get_indirect_value(long addr, long indir_size, long offset)
	{
		if (indir_size != 0)
		{
			byte[] buff = new byte[(int)indir_size];
			now_vals.read(buff, addr, buff.length);
			
			addr = 0;
			for (int i = 0; i < buff.length; i++)
				addr |= (long)(buff[i] & 0xff) << i*8;
		}
		if (addr != -1)
			addr -= offset;
		
		return addr;
	}
	
	/**
	 * Resolves the label's address, pointer size and offset fields in that order and stops at the
	 * first -1. The resolver has already shown a message for that field.
	 */
	private long get_label_addr(int position)
	{
		long addr = get_label_addr_str(LABELS_ADDRS.get(position));
		if (addr == -1)
			return -1; 
		
		long indir_size = get_label_addr_str(LABELS_INDERECT_SIZES.get(position));
		if (indir_size == -1)
			return -1; 
		
		long offset = get_label_addr_str(LABELS_OFFSET_ADDRS.get(position));
		if (offset == -1)
			return -1;
		
		addr = get_indirect_value(addr, indir_size, offset);
		
		return addr;
	}
	
	/**
	 * Turns a field into a number. Empty is 0, plain hex is parsed, and "M" plus a name takes that
	 * label's own address and offset. Hex that does not fit a positive long counts as incorrect, so
	 * -1 is free to mean failure.
	 */
	private long get_label_addr_str(String name)
	{
		long addr;
		
		if (name.isEmpty())
			return 0;
		else
		{
			if (name.charAt(0) != 'M') // its constant
			{
				if (constant_check(name))
				{
					try {
						addr = Long.parseLong(name, 16);
					} catch (NumberFormatException e) {
						show_msg_incorect_value(name);
						return -1;
					}
				}
				else
				{
					show_msg_incorect_value(name);
					return -1;
				}
			}
			else // its label
			{
				// With duplicate label names, indexOf takes the first match.
				int position = LABELS_NAMES.indexOf(name.substring(1));
				if (position == -1)
				{
					show_msg_label_not_found(name.substring(1));
					return -1;
				}
				
				// The referenced label is resolved much as get_label_addr does it: its address,
				// offset and pointer size each allow one further M step through get_val_for_name,
				// and then the pointer is read.
				addr = get_val_for_name(LABELS_ADDRS.get(position), LABELS_NAMES,LABELS_ADDRS);
				if (addr == -1)
					return -1;
				
				long offset = get_val_for_name(LABELS_OFFSET_ADDRS.get(position), LABELS_NAMES,LABELS_OFFSET_ADDRS);
				if (offset == -1)
					return -1;
				
				if (name.charAt(0) == 'M')
				{	
					long indir_size = get_val_for_name(LABELS_INDERECT_SIZES.get(position), LABELS_NAMES,LABELS_INDERECT_SIZES);
					if (indir_size == -1)
						return -1;
					
					// The offset is subtracted once, just below.
					addr = get_indirect_value(addr, indir_size, 0);
				}
				
				if (addr != -1)
				{	
					addr -= offset;
				}
			}
		}
		
		return addr;
	}
	
	private void show_msg_label_not_found(String val)
	{
		show_msg("Label '" + val + "' not found");
	}
	
	private void show_msg_incorect_value(String val)
	{
		show_msg("Incorrect value '" + val + "'\nChange it as label if it exists");
	}
	/**
	 * Every error surfaces as a short centred toast, after which the caller returns -1 or stops.
	 */
	private void show_msg(String val)
	{
		Toast toast = Toast.makeText(context.getApplicationContext(), val, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER,0,0);
		toast.show();
	}
	
	//---list funcs----------------
	
	private class MyListAdapter extends ArrayAdapter<String>{

		private final Context context;
		private final ArrayList<String> LABELS_NAMES;
		private final ArrayList<String> LABELS_ADDRS;
		private final ArrayList<String> LABELS_SIZES;
		private final ArrayList<String> LABELS_OFFSET_ADDRS;
		private final ArrayList<String> LABELS_INDERECT_SIZES;
		
		/**
		 * Passes the names list to ArrayAdapter, so its count and items follow LABELS_NAMES. The
		 * other four lists are kept beside it and must stay the same length.
		 */
		public MyListAdapter(Context context, ArrayList<String> LABELS_NAMES,ArrayList<String> LABELS_ADDRS,ArrayList<String> LABELS_SIZES,
				ArrayList<String> LABELS_OFFSET_ADDRS, ArrayList<String> LABELS_INDIRECT_SIZES)
		{
			super(context, R.layout.labels_list_item, LABELS_NAMES);
			this.context = context;
			
			this.LABELS_NAMES = LABELS_NAMES;
			this.LABELS_ADDRS = LABELS_ADDRS;
			this.LABELS_SIZES = LABELS_SIZES;
			this.LABELS_OFFSET_ADDRS = LABELS_OFFSET_ADDRS;
			this.LABELS_INDERECT_SIZES = LABELS_INDIRECT_SIZES;
		}
		
		/**
		 * Parameter order is name, addr, size, indir_size, offset, which differs from the
		 * constructor's order. Callers pass the pointer size before the offset.
		 */
		public void add(String item, String addr, String size, String indir_size, String offset)
		{
			LABELS_NAMES.add(item);
			LABELS_ADDRS.add(addr);
			LABELS_SIZES.add(size);
			LABELS_OFFSET_ADDRS.add(offset);
			LABELS_INDERECT_SIZES.add(indir_size);
			notifyDataSetChanged();
		}
		
		public void set(int index, String item, String addr, String size, String indir_size, String offset)
		{
			LABELS_NAMES.set(index, item);
			LABELS_ADDRS.set(index, addr);
			LABELS_SIZES.set(index, size);
			LABELS_OFFSET_ADDRS.set(index, offset);
			LABELS_INDERECT_SIZES.set(index, indir_size);
			notifyDataSetChanged();
		}
		
		public void remove(int pos)
		{
			LABELS_NAMES.remove(pos);
			LABELS_ADDRS.remove(pos);
			LABELS_SIZES.remove(pos);
			LABELS_INDERECT_SIZES.remove(pos);
			LABELS_OFFSET_ADDRS.remove(pos);
			notifyDataSetChanged();
		}
		
		@Override
		public void clear()
		{
			LABELS_NAMES.clear();
			LABELS_ADDRS.clear();
			LABELS_SIZES.clear();
			LABELS_INDERECT_SIZES.clear();
			LABELS_OFFSET_ADDRS.clear();
			
			notifyDataSetChanged();
		}
		
		/**
		 * Swaps the two rows rather than moving one: dragging row 0 onto row 3 exchanges them and
		 * leaves rows 1 and 2 in place. Equal indices change nothing.
		 */
		public void replace(int old_index, int new_index)
		{
			replace_string(LABELS_NAMES, old_index , new_index);
			replace_string(LABELS_ADDRS, old_index , new_index);
			replace_string(LABELS_SIZES, old_index , new_index);
			replace_string(LABELS_INDERECT_SIZES, old_index , new_index);
			replace_string(LABELS_OFFSET_ADDRS, old_index , new_index);
			notifyDataSetChanged();
		}

		private void replace_string(ArrayList<String> list, int old_index, int new_index)
		{
			String buff = list.get(old_index);
			
			list.set(old_index, list.get(new_index));
			list.set(new_index, buff);
		}
		
		/**
		 * Inflates a fresh row on each call without reusing convertView, and shows only the name
		 * with the shared go-to icon.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.labels_list_item, parent, false);
			TextView textView = (TextView) rowView.findViewById(R.id.label);
			ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
			textView.setText(LABELS_NAMES.get(position));
			imageView.setBackgroundDrawable(drawable_go_to);
			return rowView;
		}
		
	}
	
	/**
	 * A long click records the source row and starts a system drag; the drop handler swaps that
	 * row with the row under the drop point.
	 */
	private void setupDragDrop() {
		
		list1.setOnItemLongClickListener(
			new AdapterView.OnItemLongClickListener() {
			
				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View v, int position,
						long arg3) {
					NOW_ITEM = position;
				
					TextView txtview = (TextView) v.findViewById(R.id.label);
	         
					// The clip text is the view's toString, not the label. processDrop only checks
					// that the clip has an item and takes the source row from NOW_ITEM.
					String value = txtview.toString();
					ClipData data = ClipData.newPlainText("procedure", value);
					v.startDrag(data,new View.DragShadowBuilder(v),null, 0);
					
					return true;
				}
			}
		);
	     
		list1.setOnDragListener(new View.OnDragListener() {
			@Override
		  	public boolean onDrag(View v, DragEvent event) {
		    	boolean result;
		    
		    	final int action = event.getAction();
		    	switch(action)
		    	{
	    			case DragEvent.ACTION_DRAG_STARTED:
	    				result = true;
	    				break;
	    			case DragEvent.ACTION_DRAG_LOCATION:
	    				// While the drag moves over the list, it is accepted only for plain-text
	    				// clips.
	    				result = processDragStarted(event);
	    				break;
	    			case DragEvent.ACTION_DRAG_ENTERED:
	    				result = false;
	    				break;
	    			case DragEvent.ACTION_DRAG_EXITED:
	    				result = true;
	    				break;
	    			case DragEvent.ACTION_DROP:
	    				v.setBackgroundColor(Color.TRANSPARENT);
	    				// A drop between or below rows gives INVALID_POSITION and is rejected,
	    				// leaving the order unchanged.
	    				int newPosition = list1.pointToPosition( (int)event.getX(), (int)event.getY() );
	    				if ( newPosition != ListView.INVALID_POSITION ) {
	    					result = processDrop(event, newPosition);
	    				} else {
	    					result = false;
	    				}
	    				break;
	    			case DragEvent.ACTION_DRAG_ENDED:
	    				result = true;
	    				break;
	    			default:
		    			result = true;
	    		    	break;
		    	}
		    	return result;
		  	}
		});
	}
	
	private boolean processDragStarted(DragEvent event) {
		ClipDescription clipDesc = event.getClipDescription();
		if (clipDesc != null) {
		    return clipDesc.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);
		}
		return false;
	}

	private boolean processDrop(DragEvent event, int newPosition) {
		ClipData data = event.getClipData();
		if (data != null && data.getItemCount() > 0) {
			
			adapter.replace(NOW_ITEM, newPosition);

			return true;
		}
		else
		{
			return false;
		}
	}
	
	//----------------file funcs-----------------
	private void save_to_file(String path, boolean template)
	{
		// Writes the current labels to path. For the shared store (template false), it rewrites
		// only the block whose P line matches now_vals.FILENAME, or appends a new block; for a
		// template, it overwrites the whole file.
		File file = new File(path);
		// A missing file is created first so that read_file finds it. An empty template is also
		// created this way before the early return below.
		if (!file.exists())
		{	
			try{
				file.createNewFile();
			}catch (IOException e){}
		}
		
		// With no labels the temp file loses this file's block; a template is left as it was.
		if (template && LABELS_NAMES.size() <= 0)
			return;
		
		String tofile = get_save_string();
		
		if (!template)
		{			
			String infile = read_file(path);
			int i, len, j, llen;
			boolean label = false, label_exists = false;
			int start = 0, stop = 0;
			String line;
			
			// Scans line by line. At each L, start records where the block begins; the first P
			// equal to FILENAME inside a block marks the block found, and the E that follows sets
			// stop just past its newline and ends the scan.
			for (i = 0, len = infile.length(); i < len; i++)
			{	
				if (infile.charAt(i) == '\n')
					continue;
				
				char tag = infile.charAt(i);
				int old_pos = i;
				
				line = "";

				// Collects the rest of the line; the outer loop's i++ then steps past the newline.
				for (i++; i < len; i++)
				{
					if (infile.charAt(i) == '\n')
						break;
					line += infile.charAt(i);
				}
				
				if (tag == tag_label)
				{
					start = old_pos;
					label = true;
				}
				else
				if (tag == tag_end)
				{
					label = false;
					if (label_exists)
					{
						stop = i + 1;
						break;
					}
				}
				else
				{
					if (label && !label_exists)
					{
						if (tag == tag_path)
						{
							if (line.equals(now_vals.FILENAME))
							{
								label_exists = true;
							}
						}
					}
				}
			}
			
			// With no block for this file, the new block goes at the end and other files' blocks
			// stay untouched.
			if (!label_exists)
			{
				write_to_file(path, infile + tofile);
				return;
			}
			
			// Splices the text before the matched L, then the new block, then the text after its
			// E. Example: with blocks for a then b and b as the current file, start is the second
			// L and stop is the end, so a's block stays and b's is replaced.
			String buff = "";
			
			for (i = 0, len = infile.length(); i < start; i++)
				buff += infile.charAt(i);
			
			for (j = 0, llen = tofile.length(); j < llen; j++)
				buff += tofile.charAt(j);
			
			for (i = stop; i < len; i++)
				buff += infile.charAt(i);
			
			write_to_file(path, buff);
		}
		else
		{
			write_to_file(path, tofile);
		}
	}
	
	/**
	 * Returns the whole file with each line ended by a single newline, even when the source used
	 * CRLF or lacked a final newline. A missing file gives an error text and a read failure gives
	 * an empty string.
	 */
	private String read_file(String filename)
	{
		String ret;
		
		File file = new File(filename);
		if (!file.exists())
		{
			ret = "ERROR: Can't open file";
		}
		else
		{
			
			try {
				FileInputStream inputstream = new FileInputStream(filename);
				if (inputstream != null) 
				{
					InputStreamReader isr = new InputStreamReader(inputstream);
					BufferedReader reader = new BufferedReader(isr);
					StringBuffer buffer = new StringBuffer();
					
					String str;
					
					while ((str = reader.readLine()) != null)
					{
						buffer.append(str + "\n");
					}
					inputstream.close();
					ret = buffer.toString();
				}
				else
				{
					ret = "";
				}	
			}catch (Throwable t){
				ret = "";
			}
		}
		
		return ret;
	}
	
	/**
	 * Replaces the whole file with buff in the platform default charset; write errors are ignored.
	 */
	private void write_to_file(String path, String buff)
	{
		try{
		FileOutputStream outputstream = new FileOutputStream(path); 
		OutputStreamWriter osw = new OutputStreamWriter(outputstream);
		osw.write(buff);
		osw.close();
		}
		catch (IOException e){ }
	}
	
	/**
	 * Builds one block for the current file, or an empty string when there are no labels. Example:
	 * one label hdr with addr 100, size 4 and the other fields empty gives L, Pfile, Nhdr, A100,
	 * O, S4, I, E, one per line.
	 */
	private String get_save_string()
	{
		String tofile = "";
		
		int i, len;
		for (i = 0, len = LABELS_NAMES.size(); i < len; i++)
		{
			if (i == 0)
			{
				tofile += tag_label + "\n";
				tofile += tag_path + now_vals.FILENAME + "\n";
			}
			
			tofile += tag_name + LABELS_NAMES.get(i) + "\n";
			tofile += tag_addr + LABELS_ADDRS.get(i) + "\n";
			tofile += tag_offset+ LABELS_OFFSET_ADDRS.get(i) + "\n";
			tofile += tag_size+ LABELS_SIZES.get(i) + "\n";
			tofile += tag_indir_size + LABELS_INDERECT_SIZES.get(i) + "\n";
			
			if (i == len - 1)
			{
				tofile += tag_end + "\n";
			}
		}
		
		return tofile;
	}
	
	/**
	 * Replaces the list with labels read from file_path, skipping lines before the first L. For
	 * the shared store, fields count only after a P line equal to FILENAME. For a template, path
	 * starts true, so the first block is taken whatever its P line says. Loading stops at the E of
	 * the accepted block.
	 */
	private void view_from_file(String file_path, boolean template)
	{
		adapter.clear();
		
		String name = "";
		String addr = "";
		String size = "";
		String offset = "";
		
		try {
			FileInputStream inputstream = new FileInputStream(file_path);
			if (inputstream != null) 
			{
				InputStreamReader isr = new InputStreamReader(inputstream);
				BufferedReader reader = new BufferedReader(isr);
				
				String str;
				boolean path = template;
				boolean label = false;
				
				while ((str = reader.readLine()) != null)
				{
					char tag = str.charAt(0);
					if (tag == tag_label)
					{
						label = true;
						continue;
					}
					if (!label)
						continue;
					
					String buff = str.substring(1);
					
					if (tag == tag_path)
					{	
						if (buff.equals(now_vals.FILENAME))
						{
							path = true;
						}
					}
					else
					{
						if (path)
						{
							if (tag == tag_end)
								break;
							
							switch (tag)
							{
								case tag_name:
									name = buff;
								break;
								case tag_addr:
									addr = buff;
								break;
								case tag_offset:
									offset = buff;
								break;
								case tag_size:
									size = buff;
								break;
								case tag_indir_size:
									adapter.add(name, addr, size, buff, offset);
								break;
							}
						}
					}
				}
				inputstream.close();
			}	
		}catch (Throwable t){}
	}

	/**
	 * Suggests the edited file's own name and uses it when the field is left empty; an existing
	 * template with that name is overwritten.
	 */
	private void save_template_dialog()
	{
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_save_template);
		dialog.setCancelable(true);
		
		final EditText edit1 = (EditText)dialog.findViewById(R.id.textEdit1);
		Button button1 = (Button)dialog.findViewById(R.id.button1);
		TextView header = (TextView)dialog.findViewById(R.id.header);	
		
		header.setText("Save template");
		
		switch(HexStaticVals.theme)
		{
			case 0:
				button1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector));	
				dialog.findViewById(R.id.header_separator).setBackgroundColor(0xff333333);
				break;
			case 1:
				button1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector_dark));	
				dialog.findViewById(R.id.header_separator).setBackgroundColor(0xffbababa);
				break;
		}
		
		edit1.setHint(get_file_name(now_vals.FILENAME));
		
		button1.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View arg0) {
    			String str = edit1.getText().toString();
    			if (str.isEmpty())
    			{
    				str = edit1.getHint().toString();
    			}
    			
    			save_to_file(template_path + "/" + str, true);
    			dialog.cancel();
    		}
		});
		
		dialog.show();
	}

	/**
	 * Labels loaded from a template replace the current list, and onClose or onDestroy later store
	 * them under the current file's block. The cast requires the host activity to be a
	 * FragmentActivity.
	 */
	private void open_template_dialog()
	{
		final FileDialog dlg = FileDialog.getInstance(template_path);
				        
		dlg.setOnFileChangeListener(new FileDialog.onFileChangeListener(){
			public void onFileChange(String path) {
    			view_from_file(path, true);
    			
    			dlg.dismiss();
    		}
    	});
		dlg.show(((FragmentActivity) context).getSupportFragmentManager(), null);
	}
	
	/**
	 * True when every character is a hex digit, so 1A3f passes and 0x10 stops at x. The empty
	 * string also passes, because no character fails.
	 */
	private boolean constant_check(String constant)
	{
		int i = 0, len = constant.length();
		char c;
		
		for (; i < len; i++)
		{
			c = constant.charAt(i);
			if ( (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F')  )
				continue;
			else
				break;
		}
		return i == len;
	}
	
	/**
	 * The dialog starts with the row's five strings and, when confirmed, writes all five back to
	 * the same index.
	 */
	private void edit_label_dialog(final int pos)
	{
		EditLabelDialog dialog = new EditLabelDialog(context, LABELS_NAMES.get(pos), LABELS_ADDRS.get(pos), LABELS_SIZES.get(pos),
			LABELS_INDERECT_SIZES.get(pos), LABELS_OFFSET_ADDRS.get(pos));
	
		dialog.setOnEditListener(new EditLabelDialog.OnEditListener()
		{
			@Override
			public void onEdit(String name, String addr, String size, String indir_size, String offset) {
				adapter.set(pos, name, addr, size, indir_size, offset);
					
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Confirmed values are appended as a new row.
	 */
	private void new_label_dialog()
	{
		EditLabelDialog dialog = new EditLabelDialog(context);
	
		dialog.setOnEditListener(new EditLabelDialog.OnEditListener()
		{
			@Override
			public void onEdit(String name, String addr, String size, String indir_size, String offset) {
				adapter.add(name, addr, size, indir_size, offset);
				
			}
		});
		
		dialog.show();
	}
	
    /**
     * Keeps the text after the last slash: /a/b/c.bin gives c.bin, a path with no slash comes back
     * whole, and a path ending in a slash gives an empty name.
     */
    private String get_file_name(String path)
    {
    	String name = "";
    	
    	int i, len;
    	for (i = 0, len = path.length(); i < len; i++)
    	{
    		name += path.charAt(i);
    		
    		if (path.charAt(i) == '/')
    			name = "";
    	}
    	
    	return name;
    }
    
    /**
     * Creates the app folder, then labels, then templates, in that order because mkdir makes only
     * one level, and then an empty store file if none exists.
     */
    private void create_temp_path()
    {
    	File path_folder = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.zalneto.hexedit");
		File temp_file_obj;
		
	    if (!path_folder.exists())
	    {
	    	path_folder.mkdir();
	    }
	    
	    path_folder = new File(temp_path);
	    
	    if (!path_folder.exists())
	    {
	    	path_folder.mkdir();
	    }
	    
	    path_folder = new File(template_path);
	    
	    if (!path_folder.exists())
	    {
	    	path_folder.mkdir();
	    }
	    
	    temp_file_obj = new File(temp_file);
	    
	    if (!temp_file_obj.exists())
	    {	
			try{
				
				temp_file_obj.createNewFile();
				
			}catch (IOException e)
			{}
	    }
    }
    
    //----------------listener funcs
    public interface OnFindListener {
    	  /**
    	   * Receives a label's resolved address and the size resolved from its size field.
    	   */
    	  public void onFind (long address, int size) ;
    }
    
    public void setOnFindListener(OnFindListener l) {
  	  listener = l ;
    }
}
