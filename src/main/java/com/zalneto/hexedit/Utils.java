/*
 * Static helpers shared by the hex editor: screen measurement and dp/px conversion, a help dialog,
 * a clipboard toast and a touch tint for buttons, recursive file delete and copy, path splitting,
 * ZIP extraction, and little-endian packing of integers into bytes. There is no instance state.
 * The only shared values are the static HexStaticVals.device and HexStaticVals.theme, which the
 * dialog sizing, text size and button tint read each time they are called. The display helpers
 * cast the Context to Activity, so callers must pass an Activity or get a ClassCastException.
 */
package com.zalneto.hexedit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.ClipboardManager;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The class-wide suppression covers the deprecated platform APIs used below, such as
 * android.text.ClipboardManager, FILL_PARENT and getDefaultDisplay.
 */
@SuppressWarnings("deprecation")
public class Utils
{
	/**
	 * Chunk size in bytes for each pass of the file copy loop.
	 */
	private static final int	BLOCK		= 4096;

	public static final int 	DEV_PHONE	= 0;
	public static final int 	DEV_TABLE	= 1;
	
	/**
	 * Classifies by the shorter screen side in dp, so rotation does not change the answer.
	 * Example: 1200x1920 px at density 2.0 is 600x960 dp, and 600 >= 500 gives DEV_TABLE.
	 */
	public static int get_device (Context context)
	{
		int dev = DEV_PHONE;
		int w = Utils.px_to_dp (context, Utils.get_display_width (context));
		int h = Utils.px_to_dp (context, Utils.get_display_height (context));
		if (Math.min (w, h) >= 500) dev = DEV_TABLE; else dev = DEV_PHONE;
		return dev;
	}
	
	public static void show_help_dialog (Context context, String s)
	{
		// 15 dp margin on every side of the text, converted to pixels for setMargins.
		int w = Utils.dp_to_px (context, 15);
		Dialog dialog = new Dialog (context);
		LinearLayout l = new LinearLayout (context);
		TextView text = new TextView (context);
		text.setHorizontalScrollBarEnabled (true);
		// The scrolling movement method lets long help text scroll inside the TextView instead of
		// being cut off.
		text.setMovementMethod (ScrollingMovementMethod.getInstance ());
		l.addView (text);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		params.setMargins (w, w, w, w);
		text.setLayoutParams (params);
		dialog.requestWindowFeature (Window.FEATURE_NO_TITLE);
		dialog.setContentView (l);
		dialog.setCancelable (true);
		int text_size = 16;
		switch (HexStaticVals.device)
		{
		// Any unknown device value falls through to the phone size of 16 sp.
		default:
		case Utils.DEV_PHONE:   text_size = 16; break;
		case Utils.DEV_TABLE:   text_size = 20; break;
		}
        text.setTextSize (TypedValue.COMPLEX_UNIT_SP, text_size);
        text.setText (s);
		dialog.show ();
	}
	
	public static void delete (String name)
	{
		File file = new File (name);
		if (file.exists ()) delete (file);
	}
	
	public static void delete (File file)
	{
		// Children are removed first because File.delete does not remove a directory that still
		// has entries.
		if (file.isDirectory ())
		{
			File [] children = file.listFiles ();
			for (File f: children) delete (f);
		}
    	file.delete ();
	}
	
	/**
	 * Fills buffer[0..len) by looping, since one read may return fewer bytes than asked. Returns
	 * len on success and -1 if the stream ends early, with the bytes read so far left in the
	 * buffer. A len of 0 or less is returned unchanged without reading.
	 */
	public static int read_full (DataInputStream i, byte [] buffer, int len) throws IOException
	{
		if (len > 0)
		{
			int cur = 0, readed = 0;
			while (cur < len)
			{
				readed = i.read (buffer, cur, len - cur);
				if (readed <= 0) {len = -1;	break;}
				cur += readed;
			}
		}
		return len;
	}
	
	/**
	 * Same contract as the DataInputStream overload: returns len when the buffer is filled, -1 on
	 * early end of stream.
	 */
	public static int read_full (BufferedInputStream i, byte [] buffer, int len) throws IOException
	{
		if (len > 0)
		{
			int cur = 0, readed = 0;
			while (cur < len)
			{
				readed = i.read (buffer, cur, len - cur);
				if (readed <= 0) {len = -1; break;}
				cur += readed;
			}
		}
		return len;
	}

	public static void copy_to_clipboard (Context context, String s)
	{
		// copy to clipboard
		ClipboardManager clip = (ClipboardManager) context.getSystemService (Context.CLIPBOARD_SERVICE);
		// The toast repeats the copied text in quotes, followed by a localized label, and is shown
		// centred and shifted 25 px down.
		clip.setText (s);
		Toast toast = Toast.makeText (context.getApplicationContext (),
				"\"" + s + "\" " + context.getResources ().getString (R.string.label_copyed_to_clipboard),
				Toast.LENGTH_SHORT);
		toast.setGravity (Gravity.CENTER, 0, 25);
		toast.show ();
	}	

	/**
	 * Copies a file, or a directory tree one mkdir per level. Returns true unless an IOException
	 * is thrown, in which case false is returned.
	 */
	public static boolean copy (File src, File dis)
	{
	    try
	    {
	    	if (src.isDirectory ())
	    	{
	    		dis.mkdir ();
	    		for (File f: src.listFiles ()) copy (f, new File (dis.getAbsolutePath () + "/" + f.getName ()));
	    	}
	    	else
	    	{
	    		long cur, size;
	    		size = src.length ();
	    		byte [] buffer = new byte [BLOCK];
	    		dis.createNewFile ();
	            InputStream is  = new FileInputStream (src);
	            OutputStream os = new FileOutputStream (dis);
	            // The loop runs once per BLOCK of the source length. When fewer than BLOCK bytes
	            // are available, the buffer is shrunk to that count so the write does not emit
	            // stale bytes.
	            for (cur = 0; cur < size; cur += BLOCK)
	            {
	            	long len = is.available ();
	            	if (len < BLOCK) buffer = new byte [(int) len];
	            	is.read (buffer);
	            	os.write (buffer);
	            }
	            is.close ();
	            os.close ();
	        }
	    	return true;
	    }
	    catch (IOException e) {return false;}
	}

	/**
	 * Returns the text after the last '/'. Because the inner loop resets the builder only for a
	 * segment that follows a separator, "a/b" gives "b", "a/b/" also gives "b", and a string with
	 * no '/' is returned whole.
	 */
	public static String get_file_name (String str)
	{
		StringBuilder word = new StringBuilder ();
		int len = str.length ();
		for (int i = 0; i < len; ++i)
		{
			word.setLength (0);
			for (; i < len; ++i)
			{
				if (str.charAt (i) != '/') word.append (str.charAt (i));
					else break;
			}
		}
		return word.toString ();
	}
	
	public static int dp_to_px (Context context, int dp)
	{
		float scale = context.getResources ().getDisplayMetrics ().density;                   
		// Adding 0.5 rounds to the nearest pixel. Example: 15 dp at density 1.5 is 22.5, plus 0.5
		// gives 23.
		return (int) (dp * scale + 0.5f);
	}
	
	public static int px_to_dp (Context context, int px)
	{
		float scale = context.getResources ().getDisplayMetrics ().density;                   
		return (int) (px / scale + 0.5f);
	}

	
	/**
	 * Dialog width is a fraction of the shorter screen side: 60% on tablets and 6/7 on phones.
	 * Example: 1080 px gives 1080 * 6 / 7 = 925 on a phone.
	 */
	public static int get_dlg_width (Context context)
	{
		int min = Utils.get_min_width (context);
		if (HexStaticVals.device == Utils.DEV_TABLE) return min * 6 / 10;
		else return min * 6 / 7; 
	}
	
	public static int get_min_width (Context context) {return Math.min (Utils.get_display_width (context), Utils.get_display_height (context));}

	/**
	 * getMetrics reports the area available to the app, while the get_real_ variants use
	 * getRealMetrics, which includes system decoration areas.
	 */
	public static int get_display_width (Context context)
	{
		Display d = ((Activity) context).getWindowManager ().getDefaultDisplay ();
		DisplayMetrics m = new DisplayMetrics ();
		d.getMetrics (m);
		return m.widthPixels;
	}
	
	public static int get_display_height (Context context)
	{
		Display d = ((Activity) context).getWindowManager ().getDefaultDisplay ();
		DisplayMetrics m = new DisplayMetrics ();
		d.getMetrics (m);
		return m.heightPixels;
	}
	
	public static int get_real_display_width (Context context)
	{
		Display d = ((Activity) context).getWindowManager ().getDefaultDisplay ();
		DisplayMetrics m = new DisplayMetrics ();
		d.getRealMetrics (m);
		return m.widthPixels;
	}
	
	public static int get_real_display_height (Context context)
	{
		Display d = ((Activity) context).getWindowManager ().getDefaultDisplay ();
		DisplayMetrics m = new DisplayMetrics ();
        d.getRealMetrics (m);
		return m.heightPixels;
	}
	
	public static void buttonEffect (final View button)
	{
	    // Tints the background red while pressed. On release it applies a white tint when theme is
	    // 1 and clears the filter otherwise.
	    button.setOnTouchListener (new View.OnTouchListener ()
	    {
	        public boolean onTouch (View v, MotionEvent event)
	        {
	            switch (event.getAction ())
	            {
	                case MotionEvent.ACTION_DOWN:
	                    {
	                    	button.getBackground ().setColorFilter (0xFFFF0000, PorterDuff.Mode.SRC_ATOP);
	                    	button.invalidate ();
	                        break;
	                    }
	                case MotionEvent.ACTION_UP:
	                	{
	                		
	                		if (HexStaticVals.theme == 1)
	                		{
	                			button.getBackground ().setColorFilter (0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
	                		}
	                		else
	                		{
	                			button.getBackground ().clearColorFilter ();
	                		}
	                		button.invalidate ();
	                	break;
	                	}
	            }
	            // Returning false leaves the event unconsumed, so the view's own click handling
	            // still runs after the tint.
	            return false;
	        }
	    });
	}
	
	/**
	 * Keeps everything up to and including the last '/', e.g. "dir/sub/f.bin" gives "dir/sub/". A
	 * name without '/' gives "".
	 */
	public static String get_path (String name)
	{
		StringBuilder s = new StringBuilder ();
		StringBuilder dir = new StringBuilder ();
		int len = name.length ();
		for (int i = 0; i < len; ++i)
		{
			s.append (name.charAt (i));
			if (name.charAt (i) == '/')
			{
				dir.append (s);
				s.setLength (0);
			}
		}
		return dir.toString ();
	}

	/**
	 * Unlike get_file_name, a trailing '/' gives "" here, because the builder is cleared at every
	 * separator, including the last one.
	 */
	public static String get_name (String name)
	{
		StringBuilder s = new StringBuilder ();
		int len = name.length ();
		for (int i = 0; i < len; ++i)
		{
			s.append (name.charAt (i));
			if (name.charAt (i) == '/') s.setLength (0);
		}
		return s.toString ();
	}
		
	public static long [] to_array (ArrayList <Long> a)
	{
		long [] L = new long [a.size ()];
		for (int i = 0, len = a.size (); i < len; ++i) L [i] = a.get (i);
		return L;
	}

	/**
	 * Copies the list in reverse order, e.g. [1, 2, 3] becomes {3, 2, 1}.
	 */
	public static long [] to_back_array (ArrayList <Long> a)
	{
		long [] L = new long [a.size ()];
		for (int i = a.size () - 1, j = 0; i >= 0; --i, ++j) L [j] = a.get (i);
		return L;
	}

	public static int [] to_int_array (ArrayList <Integer> a)
	{
		int [] L = new int [a.size ()];
		for (int i = 0, len = a.size (); i < len; ++i) L [i] = a.get (i);
		return L;
	}
	
	public static int getStatusBarHeight (Context context)
	{
		int result = 0;
		// The system dimension is looked up by name. When it is not found (id 0), a fixed 25 px is
		// used instead.
		int resourceId = context.getResources ().getIdentifier ("status_bar_height", "dimen", "android");
		if (resourceId > 0) result = context.getResources ().getDimensionPixelSize (resourceId);
			else result = 25;
		return result;
	}
	
	public static int getActionBarHeight (Context context)
	{
	    TypedValue tv = new TypedValue ();
	    // Resolves the theme's actionBarSize attribute to a resource id and reads that dimension
	    // in pixels.
	    context.getTheme ().resolveAttribute (android.R.attr.actionBarSize, tv, true);
	    return context.getResources ().getDimensionPixelSize (tv.resourceId);
	}
	
	public static int get_window_height (Context context)
	{
		// Usable content height: display height minus the action bar and status bar heights.
		return get_display_height (context) - getActionBarHeight (context) - getStatusBarHeight (context);
	}	
	
	/**
	 * Estimates the width of n monospace characters by measuring n 'O's, adds n/2 + 1 as padding,
	 * and then converts the total from dp to px. Example: n = 4 adds 3 to the measured width
	 * before conversion.
	 */
	public static int text_length (Context context, int n, int size)
	{
		Paint paint = new Paint ();
		paint.setLinearText (true);
		paint.setTextSize (size);
		paint.setTypeface (Typeface.MONOSPACE);
		String s = "";
		for (int i = 0; i < n; ++i) s += "O";
		return Utils.dp_to_px (context, (int) (paint.measureText (s, 0, n) + n / 2 + 1));
	}
	
	public static void unzip (InputStream file, String dir)
	{
		byte[] buffer = new byte[1024];
		try
		{
			File folder = new File (dir);
			// Only the last path level is created; mkdir does not create missing parents.
			if (!folder.exists ()) folder.mkdir ();
			String cur_file = "";
			ZipInputStream zipInputStream = new ZipInputStream (file);
			ZipEntry zipEntry = zipInputStream.getNextEntry ();
			while (zipEntry != null)
			{
				cur_file = zipEntry.getName ();
				File f = new File (dir + File.separator + cur_file);
				// skip entries that would land outside the target folder
				if (!f.getCanonicalPath ().startsWith (folder.getCanonicalPath () + File.separator))
				{
					zipEntry = zipInputStream.getNextEntry ();
					continue;
				}
				if (!zipEntry.isDirectory ())
				{
					// Any existing file is removed and recreated, so an entry overwrites earlier
					// content instead of appending to it.
					f.delete ();
					f.createNewFile ();
					FileOutputStream fileOutputStream = new FileOutputStream (f);
					int len;
					while ((len = zipInputStream.read (buffer)) > 0) fileOutputStream.write (buffer, 0, len);
					fileOutputStream.close ();
				}
				else
				{
					f.mkdir ();
					cur_file += File.separator + cur_file;
				}
				zipEntry = zipInputStream.getNextEntry ();
			}
			zipInputStream.closeEntry ();
			zipInputStream.close ();
		}
		catch (IOException e)
		{
		}
	}
	
	/**
	 * A missing archive is ignored and nothing is extracted.
	 */
	public static void unzip (String file, String dir)
	{
		try {unzip (new FileInputStream (new File (file)), dir);}
		catch (FileNotFoundException e) {}
	}
	
	/**
	 * Packs the low 32 bits little-endian, lowest byte first. Example: 0x12345678 gives {0x78,
	 * 0x56, 0x34, 0x12}, and higher bits of x are dropped.
	 */
	public static byte [] int_to_byte (long x)
	{
		byte [] b = new byte [4];
		b [3] = (byte) ((x >> 24) & 0xFF); 
		b [2] = (byte) ((x >> 16) & 0xFF);   
		b [1] = (byte) ((x >> 8) & 0xFF);   
		b [0] = (byte) ((x >> 0) & 0xFF);
		return b;
	}
	
	public static byte [] long_to_byte (long x)
	{ 
		byte [] buffer = new byte [8];
		buffer [7] = (byte) ((x >> 56) & 0xFF); 
		buffer [6] = (byte) ((x >> 48) & 0xFF);
		buffer [5] = (byte) ((x >> 40) & 0xFF);
		buffer [4] = (byte) ((x >> 32) & 0xFF);
		buffer [3] = (byte) ((x >> 24) & 0xFF);
		buffer [2] = (byte) ((x >> 16) & 0xFF);   
		buffer [1] = (byte) ((x >> 8) & 0xFF);   
		buffer [0] = (byte) ((x >> 0) & 0xFF); 
		return buffer; 
	}
	
	/**
	 * Inverse of long_to_byte: b[0] is the lowest byte. Each byte is masked with 0xFF so sign
	 * extension does not smear into higher bits. b must hold at least 8 bytes.
	 */
	public static long byte_to_long (byte [] b)
	{ 
		return (((long) b [7] & 0xFF) << 56) |
			   (((long) b [6] & 0xFF) << 48) |
			   (((long) b [5] & 0xFF) << 40) |
			   (((long) b [4] & 0xFF) << 32) |
			   (((long) b [3] & 0xFF) << 24) |
			   (((long) b [2] & 0xFF) << 16) |
			   (((long) b [1] & 0xFF) << 8) |
			   (((long) b [0] & 0xFF) << 0); 
	}
	
	/**
	 * Inverse of int_to_byte for the first four bytes of b. A byte 0x80 in b[3] makes the result
	 * negative.
	 */
	public static int byte_to_int (byte [] b)
	{ 
		return ((b [3] & 0xFF) << 24) |
			   ((b [2] & 0xFF) << 16) |
			   ((b [1] & 0xFF) << 8) |
			   ((b [0] & 0xFF) << 0); 
	}
	
	/**
	 * Packs the low 16 bits of x little-endian into two bytes, e.g. 0x1234 gives {0x34, 0x12}.
	 */
	public static byte [] short_to_byte (int x)
	{
		byte [] b = new byte [2];
		b [1] = (byte) ((x >> 8) & 0xFF);   
		b [0] = (byte) ((x >> 0) & 0xFF);
		return b;
	}
}
