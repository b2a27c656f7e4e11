/*
 * Runs one macro script on a worker thread for the hex editor and answers the script's built-in
 * calls. interpretate builds a MacroInterpretator for the script file and its parameters, seeds
 * the SIZE, TAB, FILE and PATH variables from the chosen editor tab, registers every built-in,
 * then runs the script; each built-in call comes back through call_built_funks, which picks an
 * overload by exact type list or falls to call_built_funks_old, which goes by name and argument
 * count. Data built-ins either go through the tab's HexValsEdit (non-direct, with macro history)
 * or straight to the file named by FILE (direct), and keep SIZE current after each write. Drawing
 * goes to MacroDraw, and dialogs and listeners are posted to the UI thread while the script thread
 * waits to be interrupted. exec and fork start child instances on new threads that share the tab
 * list; after the script ends they are joined and the largest SIZE is copied back to the tab.
 */
package com.zalneto.hexedit;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.text.format.Time;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * Each instance runs one script, and run only calls interpretate. The dialog helpers post to the
 * UI thread and then block the calling thread until a button interrupts it, so interpretate must
 * not run on the UI thread, where the posted dialog could never be clicked.
 */
public class MacroInterpretatorMain extends Thread{
	/**
	 * Called once on the UI thread after the script and every joined child have finished.
	 */
	public static interface OnExecListener {
		public void onExec();
	}
	/**
	 * Receives the range from the script's select call on the UI thread, always ordered so that
	 * start <= end.
	 */
	public static interface OnSelectListener {
		public void onSelect(long start, long end);
	}
	private OnExecListener listener;
	private OnSelectListener listener2;
	/**
	 * Copied from the interpreter right after preprocessor; it decides both whether the progress
	 * dialog is shown and whether it is cancelled at the end.
	 */
	private boolean PROGRESS;
	/**
	 * Created on the UI thread, and only when PROGRESS is set.
	 */
	private ProgressDialog pd;
	private MacroDraw d;
	private String FILENAME;
	private String[] PARAMS;
	/**
	 * Directory that exec loads its script from; fork uses the running script's own directory
	 * instead.
	 */
	private String temp_path=Environment.getExternalStorageDirectory().getPath()+"/Android/data/com.zalneto.hexedit/scr";
	private MacroInterpretator interpretator;
	/**
	 * Every child started by exec or fork, in start order; the Stop button and the join loop in
	 * interpretate both walk this list.
	 */
	private ArrayList<Thread> execs=new ArrayList<Thread>();
	/**
	 * Type codes passed to init_built_func. TYPE_OLD_TAG as the parameter list marks built-ins
	 * that call_built_funks_old reads by position and count rather than by a checked type list.
	 */
	private final int	TYPE_INT=0,TYPE_INT_ARRAY=1, TYPE_BYTE_ARRAY=2, TYPE_STRING=3, TYPE_STRING_ARRAY=4, TYPE_NONE=5, TYPE_OLD=6,
			TYPE_OLD_TAG[]={TYPE_OLD};
	/**
	 * Set to this in interpretate; the dialog buttons interrupt it to wake the script thread that
	 * waits in input_box or message_box.
	 */
	private MacroInterpretatorMain mainInterpretator;
	/**
	 * Script booleans: comparison built-ins return these as Long, -1 for true and 0 for false.
	 */
	private final int TRUE=-1,FALSE=0;
	
	/**
	 * Fallback sizes used by get_display_height and get_display_width only when d is null; nothing
	 * here sets them, so they stay 0.
	 */
	private int DISPLAY_HEIGHT=0,DISPLAY_WIDTH=0;
	
	
	/**
	 * All editor tabs, shared by reference with every child script; setTab picks from this list.
	 */
	private ArrayList<HexValsEdit> vals;
	/**
	 * The tab buffer that non-direct built-ins read, write and search; set_tab replaces it.
	 */
	private HexValsEdit now_vals;
	/**
	 * Index of now_vals in vals; passed to children so they start on the same tab.
	 */
	private int now_tab;
	
	private Context context;
	/**
	 * Only stores its arguments; no interpreter exists until interpretate runs. tab must be a
	 * valid index into vs, since vs.get(tab) is read here.
	 */
	public MacroInterpretatorMain(Context con, MacroDraw draw, String f, String[] params, ArrayList<HexValsEdit> vs, int tab)
	{
		context=con;
		FILENAME=f;
		PARAMS=params;
		d=draw;
		
		vals=vs;
		now_vals=vs.get(tab);
		now_tab=tab;
	}
	public void setOnExecListener(OnExecListener l)
	{
		listener=l;
	}
	public void setOnSelectListener(OnSelectListener l)
	{
		listener2=l;
	}
	/**
	 * Needs interpretate to have created the interpreter first; before that the field is null.
	 */
	public void stop_exec()
	{
		interpretator.stop_exec();
	}
	@Override
	public void run()
	{
		interpretate();
	}
	/**
	 * The order matters: the interpreter is created, then variables and built-ins are registered,
	 * listeners set and preprocessor run so PROGRESS is known, then the script runs, children are
	 * joined, SIZE is copied back and listeners fire.
	 */
	public void interpretate()
	{
		mainInterpretator=this;
		interpretator=new MacroInterpretator(context, FILENAME, PARAMS);
		// Registration comes before preprocessor and interpretate so the built-ins and the SIZE,
		// TAB, FILE and PATH variables already exist when the script is processed.
		namespace_init();
		// Every built-in call reaches this callback with its name, argument type codes and values;
		// the returned object becomes the call's result, null for built-ins that give none.
		interpretator.setApiCallListener(new MacroInterpretator.OnApiCallListener()
		{
			@Override
			public Object onApiCall(String funk_name, int[] params_types, Object[] params_vals)
			{
				return call_built_funks(funk_name, params_types, params_vals);
			}
		});
		// Errors are raised on the script thread, so the toast is posted to the UI thread, where
		// Toast must be shown.
		interpretator.setErrorListener(new MacroInterpretator.OnErrorListener()
		{
			@Override
			public void showError(final String msg)
			{
				((Activity) context).runOnUiThread(new Runnable()
				{
					public void run()
					{
						Toast toast = Toast.makeText(((Activity) context).getApplicationContext(), 
								msg, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 25);
						toast.show();
					}
				});
			}
		});
		// preprocessor is what fills interpretator.PROGRESS, so the field can only be read after
		// this call.
		interpretator.preprocessor();
		PROGRESS=interpretator.PROGRESS;
		if(PROGRESS)
		{
			((Activity) context).runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					pd = new ProgressDialog(context);
					pd.setMessage("Interpretate...");
					pd.setCancelable(false);
					// Stop ends this script and each direct child in execs; each child's stop_exec
					// stops only that child's interpreter.
					pd.setButton(DialogInterface.BUTTON_NEGATIVE, "Stop", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							stop_exec();
							int size=execs.size();
							for(int i=0; i<size; i++)
								((MacroInterpretatorMain) execs.get(i)).stop_exec();
						}
					});
					pd.show();
				}
			});
		}
		
		// Blocks until the script ends or is stopped; every built-in callback above runs on this
		// same thread.
		interpretator.interpretate();
		
		// Child scripts from exec and fork run on their own threads. Joining all of them, newest
		// first, lets the SIZE kept below include the growth of those that end on this tab. An
		// interrupt while joining skips only that child.
		long size=(Long) interpretator.znach_perem("SIZE");
		for(int i=execs.size()-1; i>=0; i--)
		{
			try
			{
				execs.get(i).join();
				MacroInterpretatorMain child=(MacroInterpretatorMain) execs.get(i);
				if(child.now_vals==now_vals)
					size=Math.max(size, (Long) child.interpretator.znach_perem("SIZE"));
			}
			catch (InterruptedException e)
			{}
		}
		// Writes only extend the file, so the largest SIZE seen is copied back to the tab, and to
		// this script's SIZE for a parent that joins it, so the editor sees the new length.
		interpretator.write_to_per("SIZE", size);
		now_vals.FILE_SIZE_M=size;
		
		
		((Activity) context).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(listener!=null)
					listener.onExec();
				if(PROGRESS)
				{
					pd.setCancelable(true);
					pd.cancel();
				}
			}
		});
		
	}
	/**
	 * SIZE starts from the tab's FILE_SIZE, and TAB, FILE and PATH from the tab; setFile, setTab
	 * and the write built-ins change them later.
	 */
	private void namespace_init()
	{
		init_built_funcs();
		
		interpretator.init_variable("SIZE",TYPE_INT);
		interpretator.write_to_per("SIZE", now_vals.FILE_SIZE);
		interpretator.init_variable("TAB",TYPE_INT);
		interpretator.write_to_per("TAB", (long) now_tab);
		interpretator.init_variable("FILE",TYPE_STRING);
		interpretator.write_to_per("FILE", now_vals.FILENAME);
		interpretator.init_variable("PATH",TYPE_STRING);
		interpretator.write_to_per("PATH", Utils.get_path(now_vals.FILENAME));
		
		
	}
	/**
	 * Each registration gives a name, a return type and parameter types. Built-ins with an
	 * explicit type list are matched on that exact list in call_built_funks; an overloaded name
	 * such as length or msg is registered once per list it accepts.
	 */
	private void init_built_funcs()
	{
		interpretator.init_built_func("strToInt",TYPE_INT,TYPE_OLD_TAG);
		interpretator.init_built_func("intToStr",TYPE_STRING,TYPE_OLD_TAG);

		interpretator.init_built_func("exec",TYPE_INT,TYPE_OLD_TAG);
		interpretator.init_built_func("fork",TYPE_INT,TYPE_OLD_TAG);

		interpretator.init_built_func("random",TYPE_INT,TYPE_OLD_TAG);
		interpretator.init_built_func("second",TYPE_INT,TYPE_OLD_TAG);
		interpretator.init_built_func("year",TYPE_INT,TYPE_OLD_TAG);
		interpretator.init_built_func("minute",TYPE_INT,TYPE_OLD_TAG);
		interpretator.init_built_func("month",TYPE_INT,TYPE_OLD_TAG);
		interpretator.init_built_func("day",TYPE_INT,TYPE_OLD_TAG);
		interpretator.init_built_func("hour",TYPE_INT,TYPE_OLD_TAG);
		interpretator.init_built_func("msecond",TYPE_INT,TYPE_OLD_TAG);
		interpretator.init_built_func("sleep",TYPE_INT,TYPE_OLD_TAG);

		interpretator.init_built_func("point",TYPE_INT,TYPE_OLD_TAG);
		interpretator.init_built_func("line",TYPE_INT,TYPE_OLD_TAG);
		interpretator.init_built_func("rect",TYPE_INT,TYPE_OLD_TAG);
		interpretator.init_built_func("circle",TYPE_INT,TYPE_OLD_TAG);
		interpretator.init_built_func("width",TYPE_INT,TYPE_OLD_TAG);
		interpretator.init_built_func("height",TYPE_INT,TYPE_OLD_TAG);
		
		interpretator.init_built_func("select",TYPE_INT,TYPE_OLD_TAG);
		
		interpretator.init_built_func("readBytes",TYPE_BYTE_ARRAY,TYPE_OLD_TAG);
		interpretator.init_built_func("directReadBytes",TYPE_BYTE_ARRAY,TYPE_OLD_TAG);
		interpretator.init_built_func("writeBytes",TYPE_INT,TYPE_OLD_TAG);
		interpretator.init_built_func("directWriteBytes",TYPE_INT,TYPE_OLD_TAG);
		interpretator.init_built_func("cmpBytes",TYPE_INT,TYPE_OLD_TAG);
		interpretator.init_built_func("findBytes",TYPE_INT,TYPE_OLD_TAG);
		interpretator.init_built_func("directFindBytes",TYPE_INT,TYPE_OLD_TAG);
		interpretator.init_built_func("newIntegerArray",TYPE_INT_ARRAY,TYPE_OLD_TAG);
		interpretator.init_built_func("newByteArray",TYPE_BYTE_ARRAY,TYPE_OLD_TAG);
		interpretator.init_built_func("newStringArray",TYPE_STRING_ARRAY,TYPE_OLD_TAG);
		
		interpretator.init_built_func("readVal",TYPE_INT,TYPE_OLD_TAG);
		interpretator.init_built_func("directReadVal",TYPE_INT,TYPE_OLD_TAG);
		interpretator.init_built_func("writeVal",TYPE_INT,TYPE_OLD_TAG);
		interpretator.init_built_func("directWriteVal",TYPE_INT,TYPE_OLD_TAG);
		interpretator.init_built_func("findVal",TYPE_INT,TYPE_OLD_TAG);
		interpretator.init_built_func("directFindVal",TYPE_INT,TYPE_OLD_TAG);
		
		interpretator.init_built_func("printVal",TYPE_INT,TYPE_OLD_TAG);
		interpretator.init_built_func("inputVal",TYPE_INT,TYPE_OLD_TAG);
		interpretator.init_built_func("msgVal",TYPE_INT,TYPE_OLD_TAG);
		
		interpretator.init_built_func("printStr",TYPE_INT,TYPE_OLD_TAG);
		interpretator.init_built_func("inputStr",TYPE_STRING,TYPE_OLD_TAG);
		interpretator.init_built_func("lenStr",TYPE_INT,TYPE_OLD_TAG);
		interpretator.init_built_func("cmpStr",TYPE_INT,TYPE_OLD_TAG);
		interpretator.init_built_func("findStr",TYPE_INT,TYPE_OLD_TAG);
		interpretator.init_built_func("directFindStr",TYPE_INT,TYPE_OLD_TAG);
		interpretator.init_built_func("readStr",TYPE_STRING,TYPE_OLD_TAG);
		interpretator.init_built_func("directReadStr",TYPE_STRING,TYPE_OLD_TAG);
		interpretator.init_built_func("writeStr",TYPE_INT,TYPE_OLD_TAG);
		interpretator.init_built_func("directWriteStr",TYPE_INT,TYPE_OLD_TAG);
		interpretator.init_built_func("valToStr",TYPE_STRING,TYPE_OLD_TAG);
		
		interpretator.init_built_func("createFile",TYPE_INT,TYPE_OLD_TAG);
		interpretator.init_built_func("setTab",TYPE_INT,TYPE_OLD_TAG);
		interpretator.init_built_func("setFile",TYPE_INT,TYPE_OLD_TAG);
		
		interpretator.init_built_func("getAllFilesList",TYPE_STRING_ARRAY,TYPE_OLD_TAG);
		interpretator.init_built_func("getFilesList",TYPE_STRING_ARRAY,TYPE_OLD_TAG);
		interpretator.init_built_func("getDirsList",TYPE_STRING_ARRAY,TYPE_OLD_TAG);
		
		interpretator.init_built_func("lenArr",TYPE_INT,TYPE_OLD_TAG);
		interpretator.init_built_func("length",TYPE_INT,new int[]{TYPE_STRING_ARRAY});
		interpretator.init_built_func("length",TYPE_INT,new int[]{TYPE_INT_ARRAY});
		interpretator.init_built_func("length",TYPE_INT,new int[]{TYPE_BYTE_ARRAY});
		interpretator.init_built_func("length",TYPE_INT,new int[]{TYPE_STRING});
		interpretator.init_built_func("cmp",TYPE_INT,new int[]{TYPE_STRING_ARRAY,TYPE_STRING_ARRAY});
		interpretator.init_built_func("cmp",TYPE_INT,new int[]{TYPE_INT_ARRAY,TYPE_INT_ARRAY});
		interpretator.init_built_func("cmp",TYPE_INT,new int[]{TYPE_BYTE_ARRAY,TYPE_BYTE_ARRAY});
		interpretator.init_built_func("cmp",TYPE_INT,new int[]{TYPE_STRING,TYPE_STRING});
		interpretator.init_built_func("cmp",TYPE_INT,new int[]{TYPE_INT,TYPE_INT});
		interpretator.init_built_func("clone",TYPE_STRING_ARRAY,new int[]{TYPE_STRING_ARRAY});
		interpretator.init_built_func("clone",TYPE_INT_ARRAY,new int[]{TYPE_INT_ARRAY});
		interpretator.init_built_func("clone",TYPE_BYTE_ARRAY,new int[]{TYPE_BYTE_ARRAY});
		interpretator.init_built_func("contains",TYPE_INT,new int[]{TYPE_STRING_ARRAY,TYPE_STRING});
		interpretator.init_built_func("contains",TYPE_INT,new int[]{TYPE_INT_ARRAY,TYPE_INT});
		interpretator.init_built_func("contains",TYPE_INT,new int[]{TYPE_BYTE_ARRAY,TYPE_INT});
		interpretator.init_built_func("contains",TYPE_INT,new int[]{TYPE_STRING,TYPE_STRING});
		interpretator.init_built_func("print",TYPE_INT,new int[]{TYPE_STRING});
		interpretator.init_built_func("print",TYPE_INT,new int[]{TYPE_INT});
		interpretator.init_built_func("msg",TYPE_INT,new int[]{TYPE_STRING});
		interpretator.init_built_func("msg",TYPE_INT,new int[]{TYPE_INT});
		interpretator.init_built_func("msg",TYPE_INT,new int[]{TYPE_INT,TYPE_INT});
		interpretator.init_built_func("msg",TYPE_INT,new int[]{TYPE_STRING,TYPE_STRING});
		interpretator.init_built_func("msg",TYPE_INT,new int[]{TYPE_STRING,TYPE_INT});
		interpretator.init_built_func("msg",TYPE_INT,new int[]{TYPE_STRING,TYPE_INT,TYPE_INT});
		
		
		//editor funcs
		interpretator.init_built_func("__editorFileSize",TYPE_INT,new int[]{});
		interpretator.init_built_func("__editorFileName",TYPE_STRING,new int[]{});
		// Both take a byte array, an index into it, a byte count and a file offset;
		// __editorFileSearch also takes a stop offset and a direction flag.
		interpretator.init_built_func("__editorFileWrite",TYPE_INT,new int[]{TYPE_BYTE_ARRAY,TYPE_INT,TYPE_INT,TYPE_INT});
		interpretator.init_built_func("__editorFileRead",TYPE_INT,new int[]{TYPE_BYTE_ARRAY,TYPE_INT,TYPE_INT,TYPE_INT});
		interpretator.init_built_func("__editorFileSearch",TYPE_INT,new int[]{TYPE_BYTE_ARRAY,TYPE_INT,TYPE_INT,TYPE_INT,TYPE_INT,TYPE_INT});
	}
	
	/**
	 * Each branch compares params_types to one registered list with Arrays.equals and casts the
	 * values to match; any name not handled here goes to call_built_funks_old. A matched name with
	 * no matching list, print and msg all return null. Example: length with types {TYPE_STRING}
	 * and value "abc" returns 3L.
	 */
	private Object call_built_funks(String funk_name, int[] params_types, Object[] params_vals)
	{
		// Script integers are Long, so every length is widened to long before it is returned.
		if(funk_name.equals("length")){
			if(Arrays.equals(params_types, new int[]{TYPE_STRING}))
				return Integer.valueOf(((String)params_vals[0]).length()).longValue();
			if(Arrays.equals(params_types, new int[]{TYPE_INT_ARRAY}))
				return Integer.valueOf(((Long[])params_vals[0]).length).longValue();
			if(Arrays.equals(params_types, new int[]{TYPE_BYTE_ARRAY}))
				return Integer.valueOf(((byte[])params_vals[0]).length).longValue();
			if(Arrays.equals(params_types, new int[]{TYPE_STRING_ARRAY}))
				return Integer.valueOf(((String[])params_vals[0]).length).longValue();
		}else if(funk_name.equals("cmp")){
			// Boolean results are boxed TRUE (-1) or FALSE (0), the same values the script uses
			// for its own truth tests.
			if(Arrays.equals(params_types, new int[]{TYPE_BYTE_ARRAY,TYPE_BYTE_ARRAY}))
				return Arrays.equals(((byte[])params_vals[0]), ((byte[])params_vals[1]))?new Long(TRUE):new Long(FALSE);
			if(Arrays.equals(params_types, new int[]{TYPE_STRING,TYPE_STRING}))
				return ((String)params_vals[0]).equals((String)params_vals[1])?new Long(TRUE):new Long(FALSE);
			if(Arrays.equals(params_types, new int[]{TYPE_INT_ARRAY,TYPE_INT_ARRAY}))
				return Arrays.equals(((Long[])params_vals[0]), ((Long[])params_vals[1]))?new Long(TRUE):new Long(FALSE);
			if(Arrays.equals(params_types, new int[]{TYPE_STRING_ARRAY,TYPE_STRING_ARRAY}))
				return Arrays.equals(((String[])params_vals[0]), ((String[])params_vals[1]))?new Long(TRUE):new Long(FALSE);
			// Two Long values are compared with equals, so a null value matches only another null.
			if(Arrays.equals(params_types, new int[]{TYPE_INT,TYPE_INT}))
				return (params_vals[0]==null ? params_vals[1]==null : params_vals[0].equals(params_vals[1]))?new Long(TRUE):new Long(FALSE);
		}else if(funk_name.equals("contains")){
			// The integer is cut to its low byte before searching: 0x1FF becomes (byte)0xFF, so it
			// matches any 0xFF in the array.
			if(Arrays.equals(params_types, new int[]{TYPE_BYTE_ARRAY,TYPE_INT}))
				return contains_byte((byte[])params_vals[0], (byte)(((Long)params_vals[1])&0xff))?new Long(TRUE):new Long(FALSE);
			if(Arrays.equals(params_types, new int[]{TYPE_STRING,TYPE_STRING}))
				return (((String)params_vals[0]).contains(((String)params_vals[1])))?new Long(TRUE):new Long(FALSE);
			// Arrays.asList(...).contains compares with equals, so Long values match by value
			// rather than by identity.
			if(Arrays.equals(params_types, new int[]{TYPE_INT_ARRAY,TYPE_INT}))
				return (Arrays.asList((Long[])params_vals[0]).contains(params_vals[1]))?new Long(TRUE):new Long(FALSE);
			if(Arrays.equals(params_types, new int[]{TYPE_STRING_ARRAY,TYPE_STRING}))
				return (Arrays.asList((String[])params_vals[0]).contains(params_vals[1]))?new Long(TRUE):new Long(FALSE);
		}else if(funk_name.equals("print"))
		{
			// Draws on the macro view and returns null.
			if(Arrays.equals(params_types, new int[]{TYPE_STRING}))
				d.draw_text((String)params_vals[0]);
			else if(Arrays.equals(params_types, new int[]{TYPE_INT}))
				d.draw_text(Long.toString(((Long)params_vals[0]),10));
		}
		else if(funk_name.equals("clone"))
		{
			// clone gives a new array object, so later stores into the copy leave the argument
			// unchanged.
			if(Arrays.equals(params_types, new int[]{TYPE_INT_ARRAY}))
				return ((Long[])params_vals[0]).clone();
			if(Arrays.equals(params_types, new int[]{TYPE_BYTE_ARRAY}))
				return ((byte[])params_vals[0]).clone();
			if(Arrays.equals(params_types, new int[]{TYPE_STRING_ARRAY}))
				return ((String[])params_vals[0]).clone();
		}
		else if(funk_name.equals("msg"))
		{
			// One string is the body under the header Message; an integer is shown in base 10 or
			// in the radix given by the second integer; a leading string becomes the header.
			// Example: msg("Title", 255, 16) shows ff under Title.
			if(Arrays.equals(params_types, new int[]{TYPE_STRING}))
				message_box((String)params_vals[0],"Message");
			else if(Arrays.equals(params_types, new int[]{TYPE_INT}))
				message_box(((Long)params_vals[0]),10,"Message");
			else if(Arrays.equals(params_types, new int[]{TYPE_INT,TYPE_INT}))
				message_box(((Long)params_vals[0]),(int)(long)((Long)params_vals[1]),"Message");
			else if(Arrays.equals(params_types, new int[]{TYPE_STRING,TYPE_STRING}))
				message_box(((String)params_vals[1]),(String)params_vals[0]);
			else if(Arrays.equals(params_types, new int[]{TYPE_STRING,TYPE_INT}))
				message_box(((Long)params_vals[1]),10,(String)params_vals[0]);
			else if(Arrays.equals(params_types, new int[]{TYPE_STRING,TYPE_INT,TYPE_INT}))
				message_box(((Long)params_vals[1]),(int)(long)((Long)params_vals[2]),(String)params_vals[0]);
		}
		
		else if(funk_name.equals("__editorFileSize"))
		{
			// Returns the script's SIZE variable, which the write built-ins keep current, rather
			// than a field of the tab.
			if(Arrays.equals(params_types, new int[]{}))
				return interpretator.znach_perem("SIZE");
		}
		else if(funk_name.equals("__editorFileName"))
		{
			if(Arrays.equals(params_types, new int[]{}))
				return now_vals.FILENAME;
		}
		else if(funk_name.equals("__editorFileWrite"))
		{
			// Arguments are buffer, index into it, byte count and file offset; the result is the
			// new size or -1.
			if(Arrays.equals(params_types, new int[]{TYPE_BYTE_ARRAY,TYPE_INT,TYPE_INT,TYPE_INT}))
				return editor_file_write((byte[])params_vals[0],(int)(long)((Long)params_vals[1]),(int)(long)((Long)params_vals[2]),((Long)params_vals[3]));
		}
		else if(funk_name.equals("__editorFileRead"))
		{
			if(Arrays.equals(params_types, new int[]{TYPE_BYTE_ARRAY,TYPE_INT,TYPE_INT,TYPE_INT}))
				return editor_file_read((byte[])params_vals[0],(int)(long)((Long)params_vals[1]),(int)(long)((Long)params_vals[2]),((Long)params_vals[3]));
		}
		else if(funk_name.equals("__editorFileSearch"))
		{
			// Arguments are buffer, index, length, start offset, stop offset and a direction flag
			// passed to findStr as is.
			if(Arrays.equals(params_types, new int[]{TYPE_BYTE_ARRAY,TYPE_INT,TYPE_INT,TYPE_INT,TYPE_INT,TYPE_INT}))
				return editor_file_search((byte[])params_vals[0],(int)(long)((Long)params_vals[1]),(int)(long)((Long)params_vals[2]),((Long)params_vals[3]),((Long)params_vals[4]),(int)(long)((Long)params_vals[5]));
		}
		else
			return call_built_funks_old(funk_name, params_types, params_vals);
		return null;
	}
	// linear search, the array need not be sorted
	private boolean contains_byte(byte[] arr, byte val)
	{
		for(int i=0; i<arr.length; i++)
			if(arr[i]==val) return true;
		return false;
	}
	/**
	 * Picks a built-in by name and reads arguments by position and count, casting each to Long,
	 * String or byte[]. Unknown names and unmatched argument counts return null.
	 */
	private Object call_built_funks_old(String funk_name, int[] params_types, Object[] params_vals)
	{
		// The child runs a file with this script's own name from temp_path; the call's arguments
		// become the child's parameters. Control then falls through to the final return null.
		if(funk_name.equals("exec"))
		{
			exec_other_scr(temp_path,get_file_name(FILENAME),params_vals,params_types);
		}

		// Like exec, but the child runs this script's own file from its own directory.
		if(funk_name.equals("fork"))
		{
			fork(params_vals,params_types);
		}


		if(funk_name.equals("select"))
		{
			select((Long)params_vals[0],(Long)params_vals[1]);
		}
		else if(funk_name.equals("readVal"))
		{
			return read_val((Long)params_vals[0],(Long)params_vals[1], false);
		}
		else if(funk_name.equals("directReadVal"))
		{
			return read_val((Long)params_vals[0],(Long)params_vals[1], true);
		}
		else if(funk_name.equals("writeVal"))
		{
			return write_val((Long)params_vals[0],(Long)params_vals[1], (Long)params_vals[2], false);
		}
		else if(funk_name.equals("directWriteVal"))
		{
			return write_val((Long)params_vals[0],(Long)params_vals[1], (Long)params_vals[2], true);
		}
		else if(funk_name.equals("findVal"))
		{
			// Four arguments are value, start, stop and byte count; five put a mask after the
			// value.
			if(params_vals.length==4)
				return find_val((Long)params_vals[0], (Long)params_vals[1], (Long)params_vals[2], (Long)params_vals[3],false);
			else if(params_vals.length==5)
				return find_val_masc((Long)params_vals[0], (Long)params_vals[1], (Long)params_vals[2], (Long)params_vals[3], (Long)params_vals[4],false);
		}
		else if(funk_name.equals("directFindVal"))
		{
			if(params_vals.length==4)
				return find_val((Long)params_vals[0], (Long)params_vals[1], (Long)params_vals[2], (Long)params_vals[3],true);
			else if(params_vals.length==5)
				return find_val_masc((Long)params_vals[0], (Long)params_vals[1], (Long)params_vals[2], (Long)params_vals[3], (Long)params_vals[4],true);
		}



		else if(funk_name.equals("width"))
		{
			return Integer.valueOf(d.get_width()).longValue();
		}
		else if(funk_name.equals("height"))
		{
			return Integer.valueOf(d.get_height()).longValue();
		}
		else if(funk_name.equals("random"))
		{
			// A fresh Random for each call; the full int range is widened to long, so the result
			// may be negative.
			Random rand = new Random();
			return Integer.valueOf(rand.nextInt()).longValue();
		}
		else if(funk_name.equals("printVal"))
		{
			// An optional second argument is the radix.
			if(params_vals.length==1)
				d.draw_text(Long.toString(((Long)params_vals[0]),10));
			else if(params_vals.length==2)
				d.draw_text(Long.toString(((Long)params_vals[0]),(int)(long)((Long)params_vals[1])));
		}
		else if(funk_name.equals("inputVal"))
		{
			// The script thread blocks in input_box until the dialog's button is pressed.
			String line;
			if(params_vals.length==0)
			{
				line=input_box("Input value");
				// Empty input reads as 0; other text that is not a number makes parseLong throw
				// NumberFormatException.
				if(line.isEmpty()) line="0";
				return Long.parseLong(line);
			}
			else if(params_vals.length==1)
			{
				line=input_box((String)params_vals[0]);
				if(line.isEmpty()) line="0";
				return Long.parseLong(line);
			}
		}
		else if(funk_name.equals("msgVal"))
		{
			if(params_vals.length==1)
				message_box((Long)params_vals[0],10,"Message");
			else if(params_vals.length==2)
				message_box((Long)params_vals[0],(int)(long)((Long)params_vals[1]),"Message");
		}
		else if(funk_name.equals("point"))
		{
			d.draw_point((Long)params_vals[0], (Long)params_vals[1]);
		}
		else if(funk_name.equals("line"))
		{
			d.draw_line((Long)params_vals[0], (Long)params_vals[1], (Long)params_vals[2], (Long)params_vals[3]);
		}
		else if(funk_name.equals("rect"))
		{
			d.draw_rect((Long)params_vals[0], (Long)params_vals[1], (Long)params_vals[2], (Long)params_vals[3]);
		}
		else if(funk_name.equals("circle"))
		{
			d.draw_circle((Long)params_vals[0], (Long)params_vals[1], (Long)params_vals[2]);
		}

		else if(funk_name.equals("second"))
		{
			Time time = new Time();
			time.setToNow();
			return Integer.valueOf(time.second).longValue();
		}
		else if(funk_name.equals("minute"))
		{
			Time time = new Time();
			time.setToNow();
			return Integer.valueOf(time.minute).longValue();
		}
		else if(funk_name.equals("day"))
		{
			Time time = new Time();
			time.setToNow();
			return Integer.valueOf(time.monthDay).longValue();
		}
		else if(funk_name.equals("year"))
		{
			Time time = new Time();
			time.setToNow();
			return Integer.valueOf(time.year).longValue();
		}
		else if(funk_name.equals("month"))
		{
			Time time = new Time();
			time.setToNow();
			// Time.month counts from 0, so January gives 0 and December 11.
			return Integer.valueOf(time.month).longValue();
		}
		else if(funk_name.equals("hour"))
		{
			Time time = new Time();
			time.setToNow();
			return Integer.valueOf(time.hour).longValue();
		}
		else if(funk_name.equals("msecond"))
		{
			Time time = new Time();
			time.setToNow();
			// Returns milliseconds since the epoch; the Time object plays no part in the result.
			return System.currentTimeMillis();
		}
		else if(funk_name.equals("sleep"))
		{
			try
			{
				// An interrupt ends the sleep early and is swallowed, so the script simply carries
				// on.
				Thread.currentThread().sleep((Long)params_vals[0]);
			}
			catch (InterruptedException e)
			{}
		}
		else if(funk_name.equals("readBytes"))
		{
			return read_bytes((Long) params_vals[0], (Long) params_vals[1], false);
		}
		else if(funk_name.equals("directReadBytes"))
		{
			return read_bytes((Long) params_vals[0], (Long) params_vals[1], true);
		}
		else if(funk_name.equals("writeBytes"))
		{
			return write_bytes((byte[]) params_vals[0], (Long) params_vals[1], (Long) params_vals[2], false);
		}
		else if(funk_name.equals("directWriteBytes"))
		{
			return write_bytes((byte[]) params_vals[0], (Long) params_vals[1], (Long) params_vals[2], true);
		}
		else if(funk_name.equals("cmpBytes"))
		{
			return cmp_byte_mass((byte[]) params_vals[0], (byte[]) params_vals[1], (Long) params_vals[2]);
		}
		else if(funk_name.equals("findBytes"))
		{
			if(params_vals.length==4)
				return find_byte_mass((byte[]) params_vals[0], (Long) params_vals[1], (Long) params_vals[2],
						(Long) params_vals[3],false);
			else if(params_vals.length==5)
				return find_byte_mass_masc((byte[]) params_vals[0], (byte[]) params_vals[1], 
					(Long) params_vals[2], (Long) params_vals[3], (Long) params_vals[4],false);
		}
		else if(funk_name.equals("directFindBytes"))
		{
			if(params_vals.length==4)
				return find_byte_mass((byte[]) params_vals[0], (Long) params_vals[1], (Long) params_vals[2],
						(Long) params_vals[3],true);
			else if(params_vals.length==5)
				return find_byte_mass_masc((byte[]) params_vals[0], (byte[]) params_vals[1], 
					(Long) params_vals[2], (Long) params_vals[3], (Long) params_vals[4],true);
		}
		else if(funk_name.equals("newIntegerArray"))
		{
			// Every argument must be a Long, or the cast throws ClassCastException.
			Long[] res=new Long[params_vals.length];
			for(int i=0; i<params_vals.length; i++)
			{
				res[i]=(Long)params_vals[i];
			}
			return res;
		}
		else if(funk_name.equals("newByteArray"))
		{
			byte[] res=new byte[params_vals.length];
			for(int i=0; i<params_vals.length; i++)
			{
				// Only the low 8 bits are kept: 300 is stored as 44, and 255 as (byte)-1.
				res[i]=(byte)(((Long)params_vals[i]).intValue()&0xff);
			}
			return res;
		}
		else if(funk_name.equals("newStringArray"))
		{
			String[] res=new String[params_vals.length];
			for(int i=0; i<params_vals.length; i++)
			{
				res[i]=(String)params_vals[i];
			}
			return res;
		}
		else if(funk_name.equals("printStr"))
		{
			d.draw_text((String)params_vals[0]);
		}
		else if(funk_name.equals("inputStr"))
		{
			if(params_vals.length==0)
				return input_box("Input string");
			else if(params_vals.length==1)
				return input_box((String)params_vals[0]);
		}
		else if(funk_name.equals("lenStr"))
		{
			return Integer.valueOf(((String)params_vals[0]).length()).longValue();
		}
		else if(funk_name.equals("cmpStr"))
		{
			return cmp_string((String)params_vals[0], (String)params_vals[1]);
		}
		else if(funk_name.equals("readStr"))
		{
			// Three arguments are encoding, address and count; with two, the empty encoding
			// selects the editor's default encoding in read_string.
			if(params_vals.length==3)
				return read_string((String)params_vals[0], (Long) params_vals[1], (Long) params_vals[2], false);
			else if(params_vals.length==2)
				return read_string("", (Long) params_vals[0], (Long) params_vals[1], false);
		}
		else if(funk_name.equals("directReadStr"))
		{
			if(params_vals.length==3)
				return read_string((String)params_vals[0], (Long) params_vals[1], (Long) params_vals[2], true);
			else if(params_vals.length==2)
				return read_string("", (Long) params_vals[0], (Long) params_vals[1], true);
		}
		else if(funk_name.equals("writeStr"))
		{
			if(params_vals.length==4)
				return write_string((String) params_vals[0], (String) params_vals[1], (Long) params_vals[2],
						(Long) params_vals[3],false);
			else if(params_vals.length==3)
				return write_string((String) params_vals[0], "", (Long) params_vals[1],
						(Long) params_vals[2],false);
		}
		else if(funk_name.equals("directWriteStr"))
		{
			if(params_vals.length==4)
				return write_string((String) params_vals[0], (String) params_vals[1], (Long) params_vals[2],
						(Long) params_vals[3],true);
			else if(params_vals.length==3)
				return write_string((String) params_vals[0], "", (Long) params_vals[1],
						(Long) params_vals[2],true);
		}
		else if(funk_name.equals("findStr"))
		{
			if(params_vals.length==4)
				return find_string((String) params_vals[0], (String) params_vals[1], (Long) params_vals[2], (Long) params_vals[3],false);
			else if(params_vals.length==3)
				return find_string((String) params_vals[0], "", (Long) params_vals[1], (Long) params_vals[2],false);
		}
		else if(funk_name.equals("directFindStr"))
		{
			if(params_vals.length==4)
				return find_string((String) params_vals[0], (String) params_vals[1], (Long) params_vals[2], (Long) params_vals[3],true);
			else if(params_vals.length==3)
				return find_string((String) params_vals[0], "", (Long) params_vals[1], (Long) params_vals[2],true);
		}
		else if(funk_name.equals("valToStr") || funk_name.equals("intToStr"))
		{
			// The radix is optional and defaults to 10: valToStr(255, 2) gives 11111111.
			if(params_vals.length==2)
				return Long.toString((Long)params_vals[0],(int)(long)((Long)params_vals[1]));
			else if(params_vals.length==1)
				return Long.toString((Long)params_vals[0],10);
		}
		else if(funk_name.equals("strToInt"))
		{
			// strToInt("ff", 16) gives 255; text that does not parse in the radix throws
			// NumberFormatException.
			if(params_vals.length==2)
				return Long.parseLong((String)params_vals[0],(int)(long)((Long)params_vals[1]));
			else if(params_vals.length==1)
				return Long.parseLong((String)params_vals[0],10);
		}
		else if(funk_name.equals("createFile"))
		{
			return create_file((String) params_vals[0]);
		}
		else if(funk_name.equals("setTab"))
		{
			set_tab((int)(long)((Long) params_vals[0]));
		}
		else if(funk_name.equals("setFile"))
		{
			set_file((String) params_vals[0]);
		}
		else if(funk_name.equals("getAllFilesList"))
		{
			// The second argument picks the filter in get_file_list: 0 for all entries, 1 for
			// files only, 2 for directories only.
			return get_file_list((String) params_vals[0],0);
		}
		else if(funk_name.equals("getFilesList"))
		{
			return get_file_list((String) params_vals[0],1);
		}
		else if(funk_name.equals("getDirsList"))
		{
			return get_file_list((String) params_vals[0],2);
		}
		else if(funk_name.equals("lenArr"))
		{
			return lenArr(params_vals[0]);
		}
		
		
		
		
		
		
		
		
		return null;
	}
	/**
	 * Written on the UI thread by the dialog button and read by the script thread after it wakes;
	 * it keeps the last input until the next one.
	 */
	private String input_val="";
	// shows the dialog on the UI thread and waits until its button interrupts this thread
	private String input_box(final String head)
	{
		((Activity) context).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Built and shown on the UI thread; it cannot be cancelled, so only its button
				// ends the wait below.
				final Dialog dialog=new Dialog(context);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_inputbox);
				dialog.setCancelable(false);
				final EditText edit1 = (EditText) dialog.findViewById(R.id.textEdit1);
				Button button1=(Button)dialog.findViewById(R.id.button1);

				
				TextView hd=(TextView)dialog.findViewById(R.id.header);
				hd.setText(head);
				
				// Theme 0 and 1 each choose a button drawable and separator color; any other value
				// leaves the layout's defaults.
				switch(HexStaticVals.theme)
				{
					case(0):
						button1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector));
						dialog.findViewById(R.id.header_separator).setBackgroundColor(0xFF333333);
						break;
					case(1):
						button1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector_dark));
						dialog.findViewById(R.id.header_separator).setBackgroundColor(0xFFBABABA);
						break;
				}
				
				button1.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View arg0)
					{
						// The text is stored before the interrupt so the woken thread reads this
						// input, not the previous one.
						input_val=edit1.getText().toString();
						
						mainInterpretator.interrupt();
						
						dialog.setCancelable(true);
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});
		// Clears any pending interrupt so an earlier one cannot end the wait at once. The loop
		// then polls every second and ends when the button's interrupt hits either during sleep or
		// between sleeps.
		Thread.interrupted();
		while(!Thread.interrupted())
		{
			try
			{
				sleep(1000);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}

		return input_val;
	}
	/**
	 * Formats the number in the given radix and shows it: val 10 with radix 16 shows a.
	 */
	private void message_box(final long val, final int radix, final String hdr)
	{
		this.message_box(Long.toString(val,radix), hdr);
	}
	/**
	 * Blocks the script thread like input_box until the OK button interrupts it; nothing is
	 * returned.
	 */
	private void message_box(final String msg, final String hdr)
	{
		((Activity) context).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				final Dialog dialog=new Dialog(context);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_msgbox);
				dialog.setCancelable(false);
				TextView edit1 = (TextView) dialog.findViewById(R.id.textEdit1);
				TextView header=(TextView)dialog.findViewById(R.id.header);
				Button button1=(Button)dialog.findViewById(R.id.button1);
				
				header.setText(hdr);
				
				switch(HexStaticVals.theme)
				{
					case(0):
						button1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector));
						dialog.findViewById(R.id.header_separator).setBackgroundColor(0xFF333333);
						break;
					case(1):
						button1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector_dark));
						dialog.findViewById(R.id.header_separator).setBackgroundColor(0xFFBABABA);
						break;
				}
				
				edit1.setText(msg);
				button1.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View arg0)
					{
						mainInterpretator.interrupt();
						
						dialog.setCancelable(true);
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});
		// Same wait as input_box: the pending interrupt is cleared first, then the loop waits for
		// the button's interrupt.
		Thread.interrupted();
		while(!Thread.interrupted())
		{
			try
			{
				sleep(1000);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
	}
	/**
	 * Keeps the characters after the last slash: /sdcard/a/b.txt gives b.txt, a path without a
	 * slash is returned whole, and a trailing slash gives an empty name.
	 */
	private String get_file_name(String path)
	{
		String name="";
		int len=path.length();
		for(int i=0; i<len; i++)
		{
			name+=path.charAt(i);
			if(path.charAt(i)=='/') name="";
		}
		return name;
	}
	private void fork(Object[] params_vals, int[] params_types){
		exec_other_scr(Utils.get_path(FILENAME), get_file_name(FILENAME),params_vals,params_types);
	}
	/**
	 * Builds path/filename with every apostrophe removed, so it's becomes its. Only TYPE_STRING
	 * and TYPE_INT arguments are passed on as strings; other arguments are dropped, which shifts
	 * the positions of the ones after them.
	 */
	private void exec_other_scr(String path, String filename, Object[] params_vals, int[] params_types)
	{
		String scr_path=path+"/";
		String buff=filename;
		int len=buff.length();
		for(int i=0; i<len; i++)
		{
			if(buff.charAt(i)!='\'') scr_path+=buff.charAt(i);
		}
		
		String[] p=new String[0];
		for(int i=0, len2=params_vals.length; i<len2; i++){
			switch(params_types[i]){
				case(TYPE_STRING):
					p=to_str_arr(p,(String)params_vals[i]);
					break;
				case(TYPE_INT):
					p=to_str_arr(p,Long.toString((Long)params_vals[i]));
					break;
			}
		}
		// The child shares the draw view and tab list and starts on this script's current tab, so
		// after setTab children run on the new tab.
		Thread interpretator=new MacroInterpretatorMain(context, d, 
			scr_path, p, vals, now_tab);
		interpretator.start();
		// Added after start, so the Stop button and join loop only see children that are already
		// running.
		execs.add(interpretator);
	}
	/**
	 * Uses the draw view's height when there is one, else the fallback field.
	 */
	private int get_display_height()
	{
		if(d!=null)
			return d.getHeight();
		else
			return DISPLAY_HEIGHT;
	}
	/**
	 * Uses the draw view's width when there is one, else the fallback field.
	 */
	private int get_display_width()
	{
		if(d!=null)
			return d.getWidth();
		else
			return DISPLAY_WIDTH;
	}
	/**
	 * Requires setOnSelectListener to have been called, since listener2 is used without a check.
	 */
	private void select(final long s, final long e)
	{
		((Activity) context).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				long start,end;
				// The endpoints are ordered before the callback: select(10, 4) reports 4 to 10,
				// and equal endpoints give an empty range start == end.
				if(s<e)
				{
					start=s;
					end=e;
				}
				else
				{
					start=e;
					end=s;
				}
				listener2.onSelect(start, end);
			}
		});
	}
	/**
	 * Stores val little-endian in size bytes: 0x1234 with size 2 gives 34 12. Because the shift
	 * keeps the sign, a negative val fills any bytes past the eighth with 0xFF. Returns 0 on
	 * success and -1 when the write reports -1.
	 */
	private long write_val(long val, long addr, long size, boolean direct)
	{
		byte[] buff=new byte[(int)size];
		long v=val;
		for(long i=0; i<size; i++)
		{
			buff[(int) i] = (byte) (v & 0xff);
			v >>= 8;
		}
		if(!direct)
		{
			// A result other than -1 is taken as the new file length and stored in SIZE, so later
			// reads clamp against it.
			long res=now_vals.write_macro_history(addr, buff);
			if(res==-1)
				return -1;
			interpretator.write_to_per("SIZE", res);
		}
		else
		{
			// Direct mode writes to the file named by the FILE variable, which setFile can point
			// away from the tab.
			long res=FindLib.directWrite((String) interpretator.znach_perem("FILE"), addr, buff);
			if(res==-1)
				return -1;
			interpretator.write_to_per("SIZE", res);
		}
		return 0;
	}
	/**
	 * Reads the smaller of size and SIZE - addr bytes and joins them little-endian: bytes 34 12
	 * give 0x1234. With SIZE 10, addr 8 and size 4, only 2 bytes are read.
	 */
	private long read_val(long addr, long size, boolean direct)
	{
		long ll=(Long) interpretator.znach_perem("SIZE");
		byte[] buff=new byte[(int) (ll-addr < size ? ll-addr : size)];

		if(!direct)
		{
			now_vals.read(buff,addr);
		}
		else
		{
			IO.read(buff, (String) interpretator.znach_perem("FILE"), addr);
		}
		long zn=0;
		for(int i=0; i<buff.length; i++)
			zn|=((long)(buff[i]&0xff))<<(i*8);
		return zn;
	}
	/**
	 * The count is cut to int before searching; direct mode searches the file named by FILE
	 * instead of the tab.
	 */
	private long find_val(long val, long start, long stop, long count, boolean direct)
	{
		if(!direct)
		{
			return now_vals.findVal(val, (int)count, start, stop,0);
		}
		else
		{
			return IO.findVal((String) interpretator.znach_perem("FILE"), val, (int)count, start, stop,0);
		}
	}
	/**
	 * Same as find_val, but each comparison goes through masc with findValTemplate.
	 */
	private long find_val_masc(long val, long masc, long start, long stop, long count, boolean direct)
	{
		if(!direct)
		{
			return now_vals.findValTemplate(val, masc, (int)count, start, stop,0);
		}
		else
		{
			return IO.findValTemplate((String) interpretator.znach_perem("FILE"), val, masc, (int)count, start, stop,0);
		}
	}
	private Long cmp_string(String str1, String str2)
	{
		return (str1.equals(str2))?new Long(TRUE):new Long(FALSE);
	}
	/**
	 * count is in characters and is scaled to bytes: by encoding_bytes for the default encoding,
	 * by 2 for the UTF-16 names, and left as is for other names. readStr("UTF-16LE", 0, 5) reads
	 * 10 bytes, or fewer if SIZE - addr is smaller. An unsupported encoding gives an empty string.
	 */
	private String read_string(String encoding, long addr, long count, boolean direct)
	{
		if(encoding.isEmpty())
		{
			count*=(int)(long)HexStaticVals.encoding_bytes;
		}
		else if(encoding.equals("UTF-16") || encoding.equals("UTF-16LE") || encoding.equals("UTF-16BE"))
		{
			count*=2;
		}
		long size=(Long) interpretator.znach_perem("SIZE");
		byte[] b=new byte[(int) (size-addr < count ? size-addr : count)];
		if(!direct)
		{
			now_vals.read(b,addr);
		}
		else
		{
			IO.read(b, (String) interpretator.znach_perem("FILE"), addr);
		}
		String res="";
		try
		{
			if(encoding.isEmpty())
				res=new String(b,HexStaticVals.encoding);
			else
				res=new String(b,encoding);
		}
		catch (UnsupportedEncodingException e)
		{}
		return res;
	}
	/**
	 * Encodes the whole of str with the given or default encoding and writes all those bytes at
	 * addr. Returns -1 for an unsupported encoding or a failed write, else 0 after SIZE is
	 * updated.
	 */
	private long write_string(String str, String encoding, long addr, long count, boolean direct)
	{
		if(encoding.isEmpty())
		{
			count*=(int)(long)HexStaticVals.encoding_bytes;
		}
		else if(encoding.equals("UTF-16") || encoding.equals("UTF-16LE") || encoding.equals("UTF-16BE"))
		{
			count*=2;
		}
		byte[] b;
		try
		{
			if(encoding.isEmpty())
				b=str.getBytes(HexStaticVals.encoding);
			else
				b=str.getBytes(encoding);
		}
		catch (UnsupportedEncodingException e)
		{
			return -1;
		}
		if(!direct)
		{
			long size=now_vals.write_macro_history(addr, b);
			if(size==-1)
				return -1;
			interpretator.write_to_per("SIZE", size);
		}
		else
		{
			long size=FindLib.directWrite((String) interpretator.znach_perem("FILE"), addr, b);
			if(size==-1)
				return -1;
			interpretator.write_to_per("SIZE", size);
		}
		return 0;
		
	}
	/**
	 * Encodes str with the given encoding, or the editor default when it is empty, and searches
	 * for those bytes between start and stop.
	 */
	private long find_string(String str, String encoding, long start, long stop, boolean direct)
	{
		byte[] b = null;
		{
			try
			{
				if(encoding.isEmpty())
					b=str.getBytes(HexStaticVals.encoding);
				else
					b=str.getBytes(encoding);
			}
			catch (UnsupportedEncodingException e)
			{}
		}
		if(!direct)
		{
			return now_vals.findStr(b, start, stop,0);
		}
		else
		{
			return IO.findStr((String) interpretator.znach_perem("FILE"), b, start, stop,0);
		}
	}
	/**
	 * The length is clamped the same way as read_val: the smaller of count and SIZE - addr.
	 */
	private byte[] read_bytes(long addr, long count, boolean direct)
	{
		long size=(Long) interpretator.znach_perem("SIZE");
		byte[] buff=new byte[(int) (size-addr < count ? size-addr : count)];
		if(!direct)
		{
			now_vals.read(buff,addr);
		}
		else
		{
			IO.read(buff, (String) interpretator.znach_perem("FILE"), addr);
		}
		return buff;
	}
	/**
	 * Writes all of buff at addr; returns 0 after storing the new length in SIZE, or -1 when the
	 * write reports -1.
	 */
	private long write_bytes(byte[] buff, long addr, long count, boolean direct)
	{
		if(!direct)
		{
			long size=now_vals.write_macro_history(addr, buff);
			if(size==-1)
				return -1;
			interpretator.write_to_per("SIZE", size);
		}
		else
		{
			long size=FindLib.directWrite((String) interpretator.znach_perem("FILE"), addr, buff);
			if(size==-1)
				return -1;
			interpretator.write_to_per("SIZE", size);
		}
		
		return 0;
		
	}
	/**
	 * Compares the first count bytes only; count 0 gives TRUE, and both arrays must hold at least
	 * count bytes.
	 */
	private Long cmp_byte_mass(byte[] buff1, byte[] buff2, long count)
	{
		for(int i=0; i<count; i++)
		{
			if(buff1[i]!=buff2[i])
				return new Long(FALSE);
		}
		return new Long(TRUE);
	}
	/**
	 * Searches for the first count bytes of buff, so count must not exceed buff.length.
	 */
	private long find_byte_mass(byte[] buff, long start, long stop, long count, boolean direct)
	{
		byte[] buff2=new byte[(int) count];
		for(int i=0; i<count; i++)
			buff2[i]=buff[i];
		if(!direct)
		{
			return now_vals.findStr(buff2, start, stop,0);
		}
		else
		{
			return IO.findStr((String) interpretator.znach_perem("FILE"), buff2, start, stop,0);
		}
	}
	/**
	 * Both the pattern and the mask are cut to their first count bytes before the template search.
	 */
	private long find_byte_mass_masc(byte[] buff, byte[] masc, long start, long stop, long count, boolean direct)
	{
		byte[] buff2=new byte[(int) count];
		for(int i=0; i<count; i++)
			buff2[i]=buff[i];
		byte[] buff3=new byte[(int) count];
		for(int i=0; i<count; i++)
			buff3[i]=masc[i];
		if(!direct)
		{
			return now_vals.findStrTemplate(buff2, buff3, start, stop,0);
		}
		else
		{
			return IO.findStrTemplate((String) interpretator.znach_perem("FILE"), buff2, buff3, start, stop,0);
		}
	}
	/**
	 * An existing file is deleted and recreated empty; returns 0 unless createNewFile throws
	 * IOException, which gives -1.
	 */
	private long create_file(String path)
	{
		try
		{
			File file=new File(path);
			if(file.exists()) file.delete();
			file.createNewFile();
			return 0;
		}
		catch(IOException e)
		{
			return -1;
		}
	}
	/**
	 * Returns bare entry names, not full paths. A path that cannot be listed gives an empty array,
	 * and so does any type other than 0, 1 or 2.
	 */
	private String[] get_file_list(String path, int type)
	{
		String[] flist2=new String[0];
		String[] flist=new File(path).list();
		if(flist==null) return new String[0];
		
		if(type==0)
		{
			flist2=flist.clone();
		}
		else if(type==1)
		{
			int len=flist.length;
			for(int i=0; i<len; i++)
				if(new File(path+"/"+flist[i]).isFile())
					flist2=to_str_arr(flist2, flist[i]);
		}
		else if(type==2)
		{
			int len=flist.length;
			for(int i=0; i<len; i++)
				if(new File(path+"/"+flist[i]).isDirectory())
					flist2=to_str_arr(flist2, flist[i]);
		}
		return flist2;
	}
	/**
	 * Changes only the direct-mode target and its SIZE, taken from the file's length on disk (0
	 * for a missing file); now_vals is untouched, so non-direct calls still use the current tab.
	 */
	private void set_file(String path)
	{
		interpretator.write_to_per("FILE", path);
		interpretator.write_to_per("PATH", Utils.get_path(path));
		interpretator.write_to_per("SIZE", new File(path).length());
	}
	/**
	 * tab must be a valid index into vals. SIZE is taken from the file on disk, not from the tab's
	 * in-memory length, and non-direct calls use the new tab from here on.
	 */
	private void set_tab(int tab)
	{
		now_tab=tab;
		now_vals=vals.get(tab);
		
		String path=now_vals.FILENAME;
		
		interpretator.write_to_per("FILE", path);
		interpretator.write_to_per("PATH", Utils.get_path(path));
		interpretator.write_to_per("SIZE", new File(path).length());
		interpretator.write_to_per("TAB", (long) tab);
	}
	/**
	 * Handles Long[], byte[] and String[] by exact class; any other object gives 0.
	 */
	private long lenArr(Object arr)
	{
		int len=0;
		if(arr.getClass().equals(new Long[0].getClass()))
			len=((Long[])arr).length;
		else if(arr.getClass().equals(new byte[0].getClass()))
			len=((byte[])arr).length;
		else if(arr.getClass().equals(new String[0].getClass()))
			len=((String[])arr).length;
		return len;
	}
	/**
	 * Returns a new array one longer with line at the end, so each append copies the whole array.
	 */
	private String[] to_str_arr(String[] arr, String line)
	{
		String[] arr2=new String[arr.length+1];
		for(int l=0; l<arr.length; l++)
			arr2[l]=arr[l];
		arr2[arr.length]=line;
		return arr2;
	}
	/*
	 * editor funcs
	 */
	public long editor_file_read(byte[] buff,int index_start,int cnt,long start)
	{
		// Reads cnt bytes from file offset start into a temporary buffer, then copies them into
		// buff from index_start, which needs index_start + cnt <= buff.length. The result of
		// now_vals.read is returned as is.
		byte[] buff2=new byte[cnt];
		long result=now_vals.read(buff2,start);
		for(int i=0, j=index_start; i<cnt; i++,j++)
			buff[j]=buff2[i];
		return result;
	}
	/**
	 * Copies the window buff[index_start, index_start + cnt) and writes it at start through the
	 * macro history. The new length goes into SIZE and is returned, or -1 when the write fails.
	 */
	public long editor_file_write(byte[] buff,int index_start,int cnt,long start)
	{
		byte[] buff2=Arrays.copyOfRange(buff,index_start,index_start+cnt);
		long size=now_vals.write_macro_history(start, buff2);
		if(size==-1)
			size=-1;
		else
			interpretator.write_to_per("SIZE", size);
		return size;
		
	}
	/**
	 * Searches the tab between addr_start and addr_stop for buff[index_start, index_start + len),
	 * passing back through to findStr.
	 */
	public long editor_file_search(byte[] buff, int index_start,int len, long addr_start, long addr_stop, int back)
	{
		byte[] buff2=Arrays.copyOfRange(buff,index_start,index_start+len);
		return now_vals.findStr(buff2, addr_start, addr_stop, back);
	}
}
