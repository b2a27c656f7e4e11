/*
 * Implements the script editor dialog of the hex editor. It loads a script file into an EditText,
 * saves it, and runs it through a listener. As the user types it recolors the words and re-indents
 * new lines. A TextWatcher links the parts: otstups handles a newline first, and parse then
 * applies color spans, throttled by the shared delay thread. Static fields and
 * HexStaticVals.macro_edit_sost carry the text, cursor and file across a rebuild of the dialog.
 * The close button is the only place that clears that flag, and it also stores the last file in
 * the "macro" preferences.
 */
package com.zalneto.hexedit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * Owns all editor state. The constructor only records its arguments, and views, colors and
 * listeners are created in onCreate, so no method that touches edit1 or header works before that
 * has run.
 */
public class MacroEditDialog extends Dialog {
	
	
	
	private Drawable panel_exec;
	private Drawable panel_save;
	private Drawable panel_close;
	private Drawable panel_save_as;
	private Drawable panel_open;
	private Drawable panel_clear;
	
	private int color_comments;
	private int color_deyst;
    private int color_const;
    private int color_funks;
    private int color_key;
    private int color_std;
	
	/**
	 * Folder for scripts on external storage. The open dialog starts here, save_dialog writes
	 * here, and examples_path points to the same folder, so the bundled examples land beside the
	 * user's scripts.
	 */
	private String temp_path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.zalneto.hexedit" + "/scr";
	private String examples_path = temp_path;
	private String filename = "";
	
	private ImageButton ibutton1, ibutton2, ibutton3, ibutton4, ibutton5, ibutton6;
	
	private EditText edit1;
	private TextView header;
	
	private Context context;
	private Dialog dialog;
	
	/**
	 * Throttle for parse. While this thread is alive, sleeping PARSER_TIMEOUT ms, parse returns
	 * without recoloring; otstups and the PARAMS loader interrupt it to end the sleep early.
	 */
	private Thread delay = null;
	/**
	 * Milliseconds that one parse blocks the next, so at most about two full recolorings happen
	 * per second.
	 */
	private int PARSER_TIMEOUT = 500;
	
	private HexValsEdit now_vals;
	// Editor snapshot for a rebuild; HexValsEdit has no fields for it.
	private static String macro_edit_text = "", macro_edit_file = "";
	/**
	 * Selection start saved by on_save and restored with setSelection on a rebuild.
	 */
	private static int macro_edit_cursor;
	
	private String PARAMS = "";
	
	SharedPreferences mSettings;
	
	/**
	 * Names declared after "function" in the text. This list is cleared and refilled on every
	 * parse, so a name is colored as a function only after its declaration in the text.
	 */
	private ArrayList<String> init_functions = new ArrayList<String>();
	/**
	 * Names of built-in calls colored with color_funks; filled by init_namespace.
	 */
	private ArrayList<String> built_functions = new ArrayList<String>();
	
	/**
	 * Keyword strings shared by parse (color_key spans) and otstups. In otstups, while, if,
	 * function, do and class open a level; done, fi, end, loop and endclass close one.
	 */
	private final String tag_while = "while", tag_done = "done", tag_loop = "loop";
	private final String tag_do = "do", tag_if = "if", tag_endif = "fi", tag_else = "else";
	private final String tag_break = "break", tag_continue = "continue", tag_exit = "exit";
	private final String tag_sub = "function", tag_return = "return", tag_end = "end";
	private final String tag_class = "class", tag_extends = "extends", tag_static = "static", tag_class_end = "endclass";
	private final String tag_then = "then", tag_until = "until";
	
	private final String tag_string = "string";
	private final String tag_string_array = "stringArray";
	private final String tag_array = "integerArray";
	private final String tag_byte_array = "byteArray";
	private final String tag_dim = "integer";
	private final String tag_byte = "byte";
	
	private final String tag_true = "true", tag_false = "false";
	
	/**
	 * Text length seen by the last otstups call. Only growth counts as typing, so deletions, and
	 * the nested callback caused by otstups' own setText, do not indent again.
	 */
	private int len_old = 0;
	/**
	 * Spaces per indentation level.
	 */
	private final int STD_OTSTUP = 4;
	
	private OnStartExecListener listener;
	
	/**
	 * path must not be null. If it is non-empty, a missing file is created empty right away and
	 * any IOException is ignored. The text itself is loaded later, in onCreate.
	 */
	public MacroEditDialog(Context context , String path, String params, HexValsEdit vals) {
        super(context);
        
    	this.context = context;
    	if (!path.isEmpty()) {
    		this.filename = path;
    		File f = new File(this.filename);
        	if (!f.exists())
        		try {f.createNewFile();} catch (IOException e) {}
        	
    	}
    	PARAMS = params;
    	
    	now_vals = vals;
    }
	
	/**
	 * save_file calls this with true, the saved file path and an empty params array once the text
	 * is on disk.
	 */
	public interface OnStartExecListener {
		void onStartExec(boolean sost, final String thread_filename, final String[] params);
    }
	
	/**
	 * Copies text, cursor and file into the static snapshot that onCreate restores while
	 * macro_edit_sost is set. edit1 exists only after onCreate, so this must not be called
	 * earlier.
	 */
	public void on_save() {
		macro_edit_text = edit1.getText().toString();
		macro_edit_cursor = edit1.getSelectionStart();
		macro_edit_file = filename;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mSettings = context.getSharedPreferences("macro", Context.MODE_PRIVATE);
        
        Resources r = context.getResources();
        panel_exec = r.getDrawable(R.drawable.start);
        panel_save = r.getDrawable(R.drawable.save_as);
        // The save_as drawable is stored as panel_save and the save drawable as panel_save_as; the
        // assignments to ibutton2 and ibutton6 below follow these fields.
        panel_save_as = r.getDrawable(R.drawable.save);
        panel_open = r.getDrawable(R.drawable.open);
        panel_clear = r.getDrawable(R.drawable.clear);
        panel_close = r.getDrawable(R.drawable.close);
        
        // Theme 0 uses dark text colors and tints the panel icons dark gray; theme 1 uses light
        // colors and white icons. Each ForegroundColorSpan that parse creates reads these fields.
        switch (HexStaticVals.theme) {
    	case 0:
    		color_comments = Color.rgb(74, 112, 139);;
    		color_deyst = Color.rgb(85, 26 , 139);;
    		color_const = Color.rgb(34, 139, 34);
    		color_funks = Color.GRAY;
    		color_key = Color.rgb(178, 34, 34);
    		color_std = Color.rgb(50, 50, 50);
    		int color = 0xff333333;
    		panel_exec.setColorFilter(color, Mode.SRC_ATOP);
            panel_save.setColorFilter(color, Mode.SRC_ATOP);
            panel_save_as.setColorFilter(color, Mode.SRC_ATOP);
            panel_open.setColorFilter(color, Mode.SRC_ATOP);
            panel_clear.setColorFilter(color, Mode.SRC_ATOP);
            panel_close.setColorFilter(color, Mode.SRC_ATOP);
    		break;
    	case 1: 
    		color_comments = 0xffa4d3ee;
    		color_deyst = 0xff9b30ff;
    		color_const = 0xff00FF00;
    		color_funks = 0xff828282;
    		color_key = 0xffff0000;
    		color_std = Color.rgb(186, 186, 186);
    		panel_exec.setColorFilter(Color.WHITE, Mode.SRC_ATOP);
            panel_save.setColorFilter(Color.WHITE, Mode.SRC_ATOP);
            panel_save_as.setColorFilter(Color.WHITE, Mode.SRC_ATOP);
            panel_open.setColorFilter(Color.WHITE, Mode.SRC_ATOP);
            panel_clear.setColorFilter(Color.WHITE, Mode.SRC_ATOP);
            panel_close.setColorFilter(Color.WHITE, Mode.SRC_ATOP);
    		break;
    	}
    	
        dialog = this;
        Window window = getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_macro_edit, null);
        setContentView(v);
        
        ibutton1 = (ImageButton) v.findViewById(R.id.imageButton1);
        ibutton2 = (ImageButton) v.findViewById(R.id.imageButton2);
        ibutton3 = (ImageButton) v.findViewById(R.id.imageButton3);
        ibutton4 = (ImageButton) v.findViewById(R.id.imageButton4);
        ibutton5 = (ImageButton) v.findViewById(R.id.imageButton5);
        ibutton6 = (ImageButton) v.findViewById(R.id.imageButton6);
        edit1 = (EditText) v.findViewById(R.id.editText1);
        header = (TextView) v.findViewById(R.id.header);
        
        
        ibutton1.setBackgroundDrawable(panel_exec);
        ibutton2.setBackgroundDrawable(panel_save_as);
        ibutton6.setBackgroundDrawable(panel_save);
        ibutton3.setBackgroundDrawable(panel_open);
        ibutton4.setBackgroundDrawable(panel_close);
        ibutton5.setBackgroundDrawable(panel_clear);
        
        switch (HexStaticVals.theme) {
        	case 0: v.findViewById(R.id.header_separator1).setBackgroundColor(0xff323232);
        			v.findViewById(R.id.header_separator2).setBackgroundColor(0xff323232);
        			break;
        	case 1: v.findViewById(R.id.header_separator1).setBackgroundColor(0xffbababa);
					v.findViewById(R.id.header_separator2).setBackgroundColor(0xffbababa);
					break;
        }
        
        Window window1 = getWindow();
        // The cast requires context to be an Activity.
        Display display = ((WindowManager) ((Activity) context).
        getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();
        int height = display.getHeight();
		// Width is 29/30 of the display and height 4/5. For example, a 1080 x 1920 display gives
		// 1080*29/30 = 1044 by 1920*4/5 = 1536.
		window1.setLayout(width * 29 / 30, height * 4 / 5);
		window1.setGravity(Gravity.CENTER);
        
        // Back and outside taps do not close the dialog, so ibutton4 is the way out, and it is
        // also what saves last_file and clears macro_edit_sost.
        this.setCancelable(false);
        
        // Both options default to on when the "macro" preferences have no value yet.
        final boolean color_cod = mSettings.getBoolean("syntaxcolor", true);
        final boolean autospace = mSettings.getBoolean("autospace", true);
        
        // Must run before the watcher fires, or parse would find no built-in names.
        init_namespace();
        
        // With autospace on, otstups runs first. When it rewrote the text it returns true and
        // coloring is skipped here, because its setText triggers a nested call of this method that
        // reaches parse. Any exception from either step is swallowed.
        edit1.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				try {
					if (autospace) {
						if (!otstups(s))
							if (color_cod)
								parse(s);
					}
					else
						if (color_cod)
							parse(s);}
				catch (Exception e) {
					}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start,int before, int count) {
			}});	
        
        // Save and run. With no file name yet, save_file opens save_dialog(true), which saves and
        // then runs.
        ibutton1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save_file(filename, true);
            }
        });
        
        // Asks for a new name under temp_path and saves without running.
        ibutton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save_dialog(false);
            }
        });
        
        // Saves to the current file without running; with no name it falls through to the save
        // dialog.
        ibutton6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save_file(filename, false);
            }
        });
        
        ibutton3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
   			 	
   			 	// Opens the file picker in the script folder; a picked file replaces the editor
   			 	// text and the picker closes.
   			 	final FileDialog dlg = FileDialog.getInstance(temp_path);
   			 	
   			 	dlg.setOnFileChangeListener(new FileDialog.onFileChangeListener(){
   			 		@Override
   			 		public void onFileChange(String currentFile) {
   			 			open_file(currentFile);
   			 			dlg.dismiss();
   			 		}
   			 	 });
   			 	 
   			 	 dlg.show(context);
            }
        });
        
        ibutton4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Leaving for real: clearing the flag makes the next onCreate read from disk.
            	// Writing first_launch false stops the examples from being unzipped again.
            	HexStaticVals.macro_edit_sost=false;
            	
            	SharedPreferences.Editor editor = mSettings.edit();
				editor.putString("last_file", filename);
				editor.putBoolean("first_launch", false);
				editor.apply();
            	
                dialog.cancel();
            }
        });
        
        ibutton5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clears only the editor. A later save of the empty text deletes the file and
                // writes it again as an empty file.
                edit1.setText("");
            }
        });
        
        // Adds the pressed-state tint to every panel button.
        buttonEffect(ibutton1);
        buttonEffect(ibutton2);
        buttonEffect(ibutton3);
        buttonEffect(ibutton4);
        buttonEffect(ibutton5);
        buttonEffect(ibutton6);
        
        // mkdir makes one level at a time, so the parent folder has to be made first;
        // create_temp_path does this in order.
        create_temp_path();
        
        File path_folder = new File(examples_path);
        
        if (!path_folder.exists())
        	path_folder.mkdir();
        

        // The examples go into the script folder only until the editor is first closed, so they
        // do not overwrite scripts saved there later.
        if (mSettings.getBoolean("first_launch", true))
            Utils.unzip(context.getResources().openRawResource(R.raw.macro), examples_path);
    	
    	// macro_edit_sost is true while the editor is open and is reset only by the close button.
    	// When it is set, the dialog is being rebuilt, so text, cursor and file come from the
    	// saved snapshot instead of disk.
    	if (!HexStaticVals.macro_edit_sost) {
    		// No path was given, so the last file saved on close is reopened if it still exists.
    		// Otherwise the header shows an empty name, because get_file_name("") returns "".
    		if (filename.isEmpty()) {
    			String last_file = mSettings.getString("last_file", "");
				if (!last_file.isEmpty() && new File(last_file).exists())
					open_file(last_file);
				else
					set_title_open();
    		}
    		else
    			open_file(filename);
    	}
    	else {
    		// Rebuild case: the text, cursor and file come from the static snapshot written by
    		// on_save.
    		edit1.setText(macro_edit_text);
    		edit1.setSelection(macro_edit_cursor);
    		filename = macro_edit_file;
    		header.setText("Macro [" + get_file_name(filename) + "]");
    	}
        
        // When parameters were passed and the editor is empty, a two-line template is inserted:
        // ".GLOBAL <params>" and ".PROGRESS". parse colors these lines like comments because they
        // start with '.'.
        if (!PARAMS.isEmpty()) {
        	String str = edit1.getText().toString();
        	if (str.isEmpty()) {
        		Thread thr = new Thread(new Runnable(){
        			public void run() {
	        			final String buff = ".GLOBAL " + PARAMS + "\n" + ".PROGRESS" + "\n";
	        			
	        			// Ending the delay sleep here, followed by the 50 ms pause, makes it less
	        			// likely that the parse triggered by the setText below is turned away by
	        			// the throttle.
	        			if (delay != null && delay.isAlive())
	        				delay.interrupt();
	        			
	        			try {Thread.currentThread().sleep(50);} catch (InterruptedException e) {}
	        			((Activity) context).runOnUiThread(new Runnable(){
		        			public void run() {
		        				edit1.setText(buff);
		        				edit1.setSelection(buff.length());
		                 }});
        			 }});
        		 thr.start();
        	}
        }
        
        // Set last, so this onCreate itself still loads from disk the first time.
        HexStaticVals.macro_edit_sost=true;
    }
	 
	
	/**
	 * Reads is.available() bytes with one read call and decodes them with the default charset. It
	 * then writes the string to the path example_name and closes both streams. IOExceptions are
	 * ignored.
	 */
	private void create_example(InputStream is, String example_name) {
		try {
	          byte [] b;
	          b = new byte[is.available()];
	          is.read(b);
	          String str = new String(b);
	          
	          FileOutputStream outputstream = new FileOutputStream(example_name);
	          OutputStreamWriter osw = new OutputStreamWriter(outputstream);
	          osw.write(str);
	          osw.close();
	   
	          is.close();
	    } catch(IOException e) {}
	}
	
	/**
	 * Appends to built_functions and does not clear it first; srav only checks membership, so
	 * repeated names change nothing in coloring.
	 */
	private void init_namespace() {
	    	built_functions.add("cmp");
	    	built_functions.add("contains");
	    	built_functions.add("clone");
	    	built_functions.add("length");
	    	built_functions.add("print");
	    	built_functions.add("msg");
	    	built_functions.add("intToStr");
	    	built_functions.add("strToInt");
	    	built_functions.add("printVal");
	    	built_functions.add("inputVal");
	    	built_functions.add("msgVal");
	    	built_functions.add("exec");
	    	built_functions.add("fork");
	    	built_functions.add("random");
	    	built_functions.add("width");
	    	built_functions.add("height");
	    	built_functions.add("second");
	    	built_functions.add("year");
	    	built_functions.add("minute");
	    	built_functions.add("month");
	    	built_functions.add("day");
	    	built_functions.add("hour");
	    	built_functions.add("msecond");
	    	built_functions.add("sleep");
	    	built_functions.add("point");
	    	built_functions.add("line");
	    	built_functions.add("rect");
	    	built_functions.add("circle");
	    	built_functions.add("readBytes");
	    	built_functions.add("directReadBytes");
	    	built_functions.add("writeBytes");
	    	built_functions.add("directWriteBytes");
	    	built_functions.add("cmpBytes");
	    	built_functions.add("findBytes");
	    	built_functions.add("directFindBytes");
	    	built_functions.add("findVal");
	    	built_functions.add("directFindVal");
	    	built_functions.add("readVal");
	    	built_functions.add("directReadVal");
	    	built_functions.add("writeVal");
	    	built_functions.add("directWriteVal");
	    	built_functions.add("select");
	    	built_functions.add("newIntegerArray");
	    	built_functions.add("newByteArray");
	    	built_functions.add("newStringArray");
	    	built_functions.add("printStr");
	    	built_functions.add("lenStr");
	    	built_functions.add("cmpStr");
	    	built_functions.add("findStr");
	    	built_functions.add("directFindStr");
	    	built_functions.add("readStr");
	    	built_functions.add("directReadStr");
	    	built_functions.add("writeStr");
	    	built_functions.add("directWriteStr");
	    	built_functions.add("inputStr");
	    	built_functions.add("valToStr");
	    	built_functions.add("createFile");
	    	built_functions.add("setTab");
	    	built_functions.add("setFile");
	    	built_functions.add("getFileList");
	    	built_functions.add("getAllFilesList");
	    	built_functions.add("getFilesList");
	    	built_functions.add("getDirsList");
	    	built_functions.add("lenArr");
    }
	
	/**
	 * Linear, case-sensitive membership test. For example, "msg" is found in built_functions but
	 * "Msg" is not.
	 */
	private boolean srav(ArrayList<String> peremenn, String perem) {
		int len = peremenn.size();
		
		for (int i = 0; i < len; i++)
			if (peremenn.get(i).equals(perem))
				return true;
		
		return false;
	}
	
	/**
	 * Recolors the whole text by adding ForegroundColorSpans. It runs only when the character
	 * before the cursor is not a letter or digit, so mid-word typing is ignored. It also runs only
	 * when no delay thread is alive, and then starts a new 500 ms one.
	 */
	private void parse(Editable text) {
		int cursor = edit1.getSelectionStart();
		if (cursor != 0) {
			char s = text.charAt(cursor-1);
			if ((s >= '0' && s <= '9') || (s >= 'a' && s <= 'z') || (s >= 'A' && s <= 'Z'))
				return;
		}
		
		if (delay == null || !delay.isAlive()) {
			delay = new Thread(new Runnable(){public void run() {
				try {Thread.currentThread().sleep(PARSER_TIMEOUT);} catch (InterruptedException e) {}
			}});
			delay.start();
		}
		else
			return;
		
		// Function names are collected again from scratch on each pass.
		init_functions.clear();
		
		boolean sub = false;
		
		int len = text.length();
		String buff = "";
		int start = 0;
		// Letters, digits and '_' build the current word in buff. Any other character ends the
		// word: it colors what follows it, then colors the finished word from start to i.
		for (int i = 0; i < len; i++) {
			if (text.charAt(i) == '_' || (text.charAt(i) >= 'a' && text.charAt(i) <= 'z') || 
					(text.charAt(i) >= 'A' && text.charAt(i) <= 'Z') ||
					(text.charAt(i) >= '0' && text.charAt(i) <= '9'))
				buff += text.charAt(i);
			else {
				// A '.' colors the rest of the line as a comment, and i jumps to the newline.
				if (text.charAt(i) == '.') {
					start = i;
					while (i < len && text.charAt(i) != '\n')
						i++;
					text.setSpan(new ForegroundColorSpan(color_comments),start , i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				else
					if (text.charAt(i) == '\'') {
						start = i;
						i++;
						while (i < len && text.charAt(i) != '\'' && text.charAt(i) != '\n')
							i++;
						
						if (i < len)
							i++;
						
						text.setSpan(new ForegroundColorSpan(color_comments), start, i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						buff = "";
					}
					else
						if (text.charAt(i) == ';') {
							start = i;
							while (i < len && text.charAt(i) != '\n')
								i++;
							text.setSpan(new ForegroundColorSpan(color_comments), start, i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						else
							if (text.charAt(i) == '!' || text.charAt(i) == '=' || 
									text.charAt(i) == '>'|| text.charAt(i) == '<' ||
									text.charAt(i) == '=' || text.charAt(i) == '^'||
									text.charAt(i) == '&' || text.charAt(i) == '|' ||
									text.charAt(i) == '+' || text.charAt(i) == '-') {
								
									text.setSpan(new ForegroundColorSpan(color_deyst), 
											i, i+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								}
					
					// Priority: digit-led words and true/false are constants. After that come user
					// functions, built-ins, then keywords, and anything else gets color_std. The
					// else branches bind to the inner ifs, so every test applies only to a
					// non-empty word.
					if (!buff.isEmpty())
						if ((buff.charAt(0) >= '0' && buff.charAt(0) <= '9') || buff.equals(tag_true) || buff.equals(tag_false))
							text.setSpan(new ForegroundColorSpan(color_const), start, i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);	
					else
						if (srav(init_functions, buff))
							text.setSpan(new ForegroundColorSpan(color_funks), start, i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						else
							if (srav(built_functions, buff))
								text.setSpan(new ForegroundColorSpan(color_funks), start, i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						else
							if (buff.equals(tag_static) || buff.equals(tag_extends) || buff.equals(tag_class) ||
								buff.equals(tag_class_end) || buff.equals(tag_loop) || buff.equals(tag_until) || 
								buff.equals(tag_continue) || buff.equals(tag_exit) || buff.equals(tag_break) || 
								buff.equals(tag_dim) || buff.equals(tag_byte) || buff.equals(tag_array) || 
								buff.equals(tag_string) || buff.equals(tag_byte_array) || buff.equals(tag_string_array) || 
								buff.equals(tag_return) || buff.equals(tag_then) || buff.equals(tag_do) || 
								buff.equals(tag_end) || buff.equals(tag_sub) || buff.equals(tag_while) || 
								buff.equals(tag_done) || buff.equals(tag_if) || buff.equals(tag_else) || 
								buff.equals(tag_endif)) {
								
								// Marks that the next non-type word is a new function name.
								if (buff.equals(tag_sub))
									sub = true;
									
								text.setSpan(new ForegroundColorSpan(color_key), start, i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							}	
						else
							text.setSpan(new ForegroundColorSpan(color_std), start, i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					
					// After "function", type words are skipped and the first other word is
					// recorded. For example, "function integer foo(" records "foo", so later uses
					// of foo in this pass get color_funks.
					if (sub)
						if (!buff.equals(tag_sub) && !buff.equals(tag_dim) && !buff.equals(tag_string) && 
								!buff.equals(tag_array) && !buff.equals(tag_byte_array) && 
								!buff.equals(tag_string_array) && !buff.equals(tag_byte)) {
							
							init_functions.add(buff);
							sub = false;
						}
					
					// The next word starts just past this separator.
					start = i+1;
					buff="";
			}
		}
	}
	
	/**
	 * Auto-indents after Enter. It returns true only when it replaced the text, which happens when
	 * the text grew and the character before the cursor is '\n'. The new line gets the indentation
	 * of the line just ended, adjusted by STD_OTSTUP for an opening or closing keyword.
	 */
	private boolean otstups(Editable text) {
		int cursor = edit1.getSelectionStart();
		int len = text.length();
		int otstup = 0;
		
		if (cursor == 0)
			return false;
		
		if (len_old >= len) {
			len_old = len;
			return false;
		}
		else
			len_old = len;
		
		if (text.charAt(cursor-1) != '\n')
			return false;
		
		// Ends the delay sleep so the parse that follows the rewrite is not throttled.
		if (delay != null && delay.isAlive())
			delay.interrupt();
		
		//обнаружен перевод строки
		String str = "";
		String tag = "";
		// Starts at cursor-2, skipping the newline just typed, and walks back to the start of the
		// line that was just finished.
		int i = cursor-2;
		
		while (i>=0 && text.charAt(i) != '\n')
			i--;
		
		if (i < 0)
			i = 0;
		else if (text.charAt(i) == '\n')
			i++;
		
		int old_line_start = i;
		
		// Leading spaces give the current level; the first word after them is the keyword tested
		// below.
		while (i < cursor && text.charAt(i) == ' ') {
			i++;
			otstup++;
		}
		
		while (i < cursor && text.charAt(i) != ' ' && text.charAt(i) != '\n') {
			tag += text.charAt(i);
			i++;
		}
		
		boolean close_tag = false;
		
		if (tag.equals(tag_done) || tag.equals(tag_endif) || tag.equals(tag_end) || 
				tag.equals(tag_loop) || tag.equals(tag_class_end)) {
			// A closing keyword moves both the finished line and the new one back one level. If
			// that goes below zero, the loops below add no spaces.
			otstup -= STD_OTSTUP;
			close_tag = true;
		}
		else
			if (tag.equals(tag_while) || tag.equals(tag_if) || tag.equals(tag_sub) || 
					tag.equals(tag_do) || tag.equals(tag_class)) {
				otstup += STD_OTSTUP;
			}
			else
				close_tag = false;
		
		if (close_tag) {
			// Looks at the line above the finished one to see whether the user already dedented.
			// For example, a line with 8 spaces above "    fi" gives 8 - 0 > 4. The fi line is
			// then left as typed, and the new line gets 4 spaces.
			i = old_line_start-2;
			
			while (i>=0 && text.charAt(i) != '\n')
				i--;
			
			if (i < 0)
				i = 0;
			else if (text.charAt(i) == '\n')
				i++;
			
			int otstup2 = 0;
			
			while (i < cursor && text.charAt(i) == ' ') {
				i++;
				otstup2++;
			}
			
			if ((otstup2 - otstup) > STD_OTSTUP) {
				close_tag = false;
				otstup += STD_OTSTUP;
			}
		}
		
		int last;
		
		// Closing case: the finished line is rebuilt with otstup spaces instead of its own. For
		// example, "    fi" under "    print" becomes "fi", and the new line also starts at column
		// 0.
		if (close_tag) {
			for (i =0; i<old_line_start && i<len; i++)
				str += text.charAt(i);
			
			for (int j =0; j<otstup; j++)
				str += " ";
			
			while (i<cursor && text.charAt(i) == ' ')
				i++;
			
			while (i<cursor) {
				str += text.charAt(i);
				i++;
			}
			
			for (int j =0; j<otstup; j++)
				str += " ";
			
			// The cursor goes right after the new line's indentation.
			last = str.length();
			
			while (i<len) {
				str += text.charAt(i);
				i++;
			}	
		}
		else {
			// Normal case: the text is kept and otstup spaces are inserted at the cursor. For
			// example, Enter after "if a" at column 0 inserts 4 spaces.
			for (i =0; i<cursor; i++)
				str += text.charAt(i);
			
			for (int j =0; j<otstup; j++)
				str += " ";
			
			last = str.length();
			
			while (i<len) {
				str += text.charAt(i);
				i++;
			}
		}
		
		// Set before setText, so the nested afterTextChanged sees no growth and goes straight to
		// parse.
		len_old = str.length();
		edit1.setText(str);
		edit1.setSelection(last);
		
		return true;
	}
	
	/**
	 * Each mkdir creates one folder, so the app folder is made before temp_path. examples_path is
	 * the same path, so its check finds it already there.
	 */
	private void create_temp_path() {
		File path_folder = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.zalneto.hexedit");
        if (!path_folder.exists())
        	path_folder.mkdir();
        
        File path_folder1 = new File(temp_path);
        if (!path_folder1.exists())
        	path_folder1.mkdir();
        
        File path_folder2 = new File(examples_path);
        if (!path_folder2.exists())
        	path_folder2.mkdir();
	}
	
	private void set_title_open() {
		header.setText("Macro [" + get_file_name(filename) + "]");
	}
	
	/**
	 * Makes filename current and updates the header. A missing file is created and the editor
	 * keeps its text; otherwise the file is read line by line. Each line gets "\n", so "\r\n"
	 * endings become "\n" and a last line without a newline gains one. All errors are ignored.
	 */
	private void open_file(String filename) {
		this.filename = filename;

		set_title_open();
		
		File file = new File(filename);
		
		String line = "";
		try {
			if (!file.exists())
		        file.createNewFile();
			else {		
				InputStream inputStream = new FileInputStream(filename);
			
				if ( inputStream != null ) {
					InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			 	  	BufferedReader bufferedReader = new BufferedReader( inputStreamReader );
			 	  	StringBuffer stringBuffer = new StringBuffer();
        	  
			 	  	while ( (line = bufferedReader.readLine()) != null )
			 	  		stringBuffer.append(line+"\n");
        	  
			 	  	inputStream.close();
        	  
				
			 	  	edit1.setText(stringBuffer.toString());
				}
			}
	    }
	    catch (Throwable t) {}
	}
		
	/**
	 * An empty filename hands over to save_dialog, which sets a name and calls back here. The text
	 * is written with the default charset, and any write error is ignored. With exec true, a
	 * listener must have been set through OnStartExecListener, because it is called without a null
	 * check.
	 */
	private void save_file(String filename, boolean exec) {
		if (filename.isEmpty()) {
			save_dialog(exec);
		}
		else {
		
			if (edit1.getText().toString().isEmpty())
				new File(filename).delete();
			
			if (!new File(filename).exists())
				try {new File(filename).createNewFile();} catch (IOException e) {}
			
    	try {
    		FileOutputStream outputstream = new FileOutputStream(filename);
    		OutputStreamWriter osw = new OutputStreamWriter(outputstream);
    		osw.write(edit1.getText().toString());
    		osw.close();
    	} catch (Throwable t) {}
    	
    	if (exec) {
    		listener.onStartExec(true, filename, new String[0]);
    	}
		}
	}
	
	/**
	 * Returns the text after the last '/'. For example, "/sdcard/scr/test" gives "test", a path
	 * without '/' is returned whole, and a trailing '/' gives "".
	 */
	private String get_file_name(String path) {
		String temp = "";
		int i =0;
		int len = path.length();
		
		while (i < len) {
			temp += path.charAt(i);
			if (path.charAt(i) == '/')
				temp = "";
			i++;
		}
		
		return temp;
	}
	
	/**
	 * Tints the pressed button red on ACTION_DOWN. On ACTION_UP it restores white on theme 1 and
	 * removes the filter otherwise. It returns false so the click listeners still get the event.
	 */
	private void buttonEffect(View button){
        button.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	switch (event.getAction()) {
                	case MotionEvent.ACTION_DOWN: {
                            v.getBackground().setColorFilter(0xFFFF0000,Mode.SRC_ATOP);
                            v.invalidate();
                            break; 
                	}
                    case MotionEvent.ACTION_UP: {
                    	        if (HexStaticVals.theme == 1) //тёмная тема
                    	            v.getBackground().setColorFilter(Color.WHITE,Mode.SRC_ATOP);
                    	        else
                    	        	v.getBackground().clearColorFilter();
                                v.invalidate();
                                break;
                    }
                }
                 return false;
            }
        });
    }
	
	/**
	 * The local edit1 here is the name field and hides the editor field. An empty name falls back
	 * to the hint, so saving with no input writes temp_path + "/Script". The exec flag is passed
	 * on to save_file.
	 */
	private void save_dialog(final boolean exec) {
		final Dialog dialog = new Dialog(context);
		Window window = dialog.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        
        dialog.setContentView(R.layout.dialog_save_template);

        dialog.setCancelable(true);

        final EditText edit1 = (EditText) dialog.findViewById(R.id.textEdit1);
        final Button button1 = (Button) dialog.findViewById(R.id.button1);
        
        edit1.setHint("Script");
        ((TextView)dialog.findViewById(R.id.header)).setText("Save as");
    	
        switch (HexStaticVals.theme)
		{
		case 0: button1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector));
			    dialog.findViewById(R.id.header_separator).setBackgroundColor(0xff333333);
			break;
		case 1: button1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector_dark));
		    dialog.findViewById(R.id.header_separator).setBackgroundColor(0xffbababa);
			break;
		}
	
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	String str = edit1.getText().toString();
            	if (str.isEmpty())
            		str = edit1.getHint().toString();
            	
            	// Since filename is now non-empty, save_file writes directly instead of reopening
            	// this dialog.
            	filename = temp_path + "/" + str;
            	set_title_open();
            	save_file(filename, exec);
                dialog.cancel();
            }
        });
        
        dialog.show();
    }
	
	/**
	 * Registers the listener that save_file calls after saving when a run was requested.
	 */
	public void OnStartExecListener(OnStartExecListener listener) {
		this.listener = listener;
	}
}
