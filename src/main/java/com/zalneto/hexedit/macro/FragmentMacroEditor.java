/*
 * Hosts a macro-script editor whose scripts are stored under temp_path. On first creation it
 * creates that directory and unpacks the bundled macro resources into it. open loads a file on a
 * worker thread and shows it in a MacroEditText. The save and exec menu items write the editor
 * text to filename, asking for a name first when there is none; exec then passes the saved path to
 * the listener's onExec. setPath should run before the view is first created, since onCreateView
 * builds and unpacks into temp_path. The instance is retained, so filename and the text, scroll
 * and cursor snapshot from onSaveInstanceState survive until the next onCreateView restores them.
 */
package com.zalneto.hexedit.macro;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalneto.hexedit.HexStaticVals;
import com.zalneto.hexedit.R;
import com.zalneto.hexedit.Utils;
import com.zalneto.hexedit.dialogs.DialogProgress;
import com.zalneto.hexedit.dialogs.InfoDialog;
import com.zalneto.hexedit.dialogs.TemplateProgressActivity;
import com.zalneto.hexedit.hexeditor.HexValsEdit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class FragmentMacroEditor extends Fragment {
	/**
	 * onExec gets the path that was just written successfully; onOpen carries no path and is only
	 * a request raised by the open menu item.
	 */
	public interface MacroEditorListener {
        void onExec(String filename);
        void onOpen();
    }
    
    private Context context;
    private MacroEditText edit1;
    /**
     * Holds the folder that create_temp_path makes, that the bundled resources are unpacked into,
     * and that the save dialog joins names onto; stays "" until setPath is called.
     */
    private String temp_path = "";
    private ActionBar actionBar;
    private MacroEditorListener listener;

    public void setMacroEditorListener(MacroEditorListener listener) {
        this.listener = listener;
    }

    public void setPath(String path) {
        temp_path = path;
    }
    
    public HexValsEdit now_vals;
    public void setVals(HexValsEdit vals){
        now_vals = vals;
    }

    /**
     * Full path of the script being edited; "" means no file yet, which sends save and exec
     * through save_dialog.
     */
    public String filename = "";
    public String getFilename() {
        return filename;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	// Keeps this object, with filename, temp_path and the saved snapshot, across configuration
    	// changes so onCreateView can restore the editor.
    	setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Snapshot of the editor taken in onSaveInstanceState and applied to the fresh editor the next
     * time the view is created.
     */
    private Editable text = null;
    private int position_x = 0;
    private int position_y = 0;
    private int cursor = 0;
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // edit1 is null if no view was ever created, so no snapshot is taken then.
        if(edit1 != null){
            text = edit1.getText();
            position_x = edit1.getScrollX();
            position_y = edit1.getScrollY();
            cursor = edit1.getSelectionStart();
        }
    }

    /**
     * Taken once per class load and shared by every instance, so showProgressBlk and
     * hideProgressBlk address the same block.
     */
    private static int progress_id = DialogProgress.getID();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();

        // A new editor is built on every view creation; earlier content only comes back through
        // the saved snapshot.
        edit1 = new MacroEditText(context);
        edit1.setTheme(HexStaticVals.theme);
        edit1.setDevice(HexStaticVals.device);

        actionBar = ((Activity) context).getActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        // Unpacks only on a fresh start, not on restoration. classes and examples are deleted
        // first, so nothing left from an earlier unpack stays in them. actions is unpacked only
        // when that folder is missing, so an existing one is left as is.
        if(savedInstanceState == null){
            create_temp_path();
            
            Utils.delete(temp_path + "/classes");
            Utils.delete(temp_path + "/examples");
            
            Utils.unzip(context.getResources().openRawResource(R.raw.macro), temp_path);

            File temp = new File(temp_path + "/actions");
            if(!temp.exists())
                Utils.unzip(context.getResources().openRawResource(R.raw.macro_actions), temp_path);
        }

        // The selection is set before scrolling, and the scroll offsets are then applied.
        if(text != null){
            edit1.setTextSafe(text);
            edit1.setSelection(cursor);
            edit1.scrollTo(position_x, position_y);
        }
        set_title_open();
        return edit1;
    }

    public void open(final String filename){	
        open_file(filename);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Rewrites the title each time the fragment is shown again, because another fragment may
        // have changed it in the meantime.
        if(!hidden) {
        	set_title_open();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.macro_editor_menu, menu);

        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(false);

        // dark theme: tint the menu icons white
        if(HexStaticVals.theme == 1) {
            // Expects the menu resource to hold at least three items, each with an icon.
            Drawable my_icon = menu.getItem(0).getIcon();
            my_icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            menu.getItem(0).setIcon(my_icon);
            my_icon = menu.getItem(1).getIcon();
            my_icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            menu.getItem(1).setIcon(my_icon);
            my_icon = menu.getItem(2).getIcon();
            my_icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            menu.getItem(2).setIcon(my_icon);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Saves before running. With no filename, save_file opens the dialog, and exec happens
        // only after the dialog saves.
        if (id == R.id.action_exec) {
            save_file(filename, true);
            return true;
        }

        if (id == R.id.action_save) {
        	// A first save asks for a name. Later saves overwrite the same path without asking.
        	if(filename.isEmpty()){
                save_dialog(false);
            }
            else {
                save_file(filename, false);
            }
            return true;
        }

        if (id == R.id.action_open) {
            if(listener != null)
                listener.onOpen();
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }

    /**
     * Uses mkdir, not mkdirs, so each call creates only one level: the parent of temp_path must
     * already exist, or mkdir fails without notice.
     */
    private void create_temp_path() {
        File mk = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.zalneto.hexedit");
        if (!mk.exists()) {
            mk.mkdir();
        }
        mk = new File(temp_path);
        if (!mk.exists()) {
            mk.mkdir();
        }
    }
    
    private void set_title_open(){
    	if(actionBar != null){
    		// Guards get_file_name, which would throw on null.
    		if(filename == null)
    			filename = "";
    		// For example, "/x/macros/run" gives the title "Macro [run]".
    		actionBar.setTitle("Macro [" + get_file_name(filename) + "]");
        }
    }
    
    /**
     * The title changes at once. The file is read off the UI thread and the progress block stays
     * up until the text is set. A file that cannot be read is reported and not kept as the one to
     * save to, so a save cannot write the empty editor over it. context must be a
     * TemplateProgressActivity.
     */
    private void open_file(final String filename){
    	// Set before reading so the title changes at once.
    	this.filename = filename;
    	
    	set_title_open();
    	
    	((TemplateProgressActivity)context).showProgressBlk(progress_id, context, "Open...");
		new Thread(new Runnable() {
            @Override
            public void run() {
                final String text = read_file(filename);
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(text == null) {
                            FragmentMacroEditor.this.filename = "";
                            set_title_open();
                            InfoDialog.getInstance("Read error", true).show(context);
                        }
                        // Runs on the UI thread because it touches views. A failed read leaves an
                        // empty editor.
                        edit1.setTextSafe(text == null ? "" : text);
                        edit1.setFilename(filename);
                        ((TemplateProgressActivity)context).hideProgressBlk(context, progress_id);
                    }
                });
            }
        }).start();
    }
    
    /**
     * A missing file is created empty and yields "". Every line gets "\n", so content without a
     * trailing newline gains one. Any error returns null instead of partial text.
     */
    private String read_file(String filename){
    	// Returned only on the path where a missing file was just created.
    	String result = "";
    	File temp = new File(filename);
        try {
            if (!temp.exists())
                temp.createNewFile();
            else {
                // readLine drops "\n" and "\r\n" endings and the loop adds "\n" back, so "a\r\nb"
                // comes back as "a\nb\n". Closing fis ends the stream that both readers wrap.
                FileInputStream fis = new FileInputStream(filename);

                InputStreamReader isr = new InputStreamReader(fis);
                BufferedReader bufferedReader = new BufferedReader(isr);
                StringBuffer stringBuffer = new StringBuffer();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuffer.append(line + "\n");
                }

                fis.close();

                return stringBuffer.toString();
            }
        }catch(Throwable e) { return null; }

    	return result;
    }
    
    private void save_file(String filename, boolean exec){
    	// Passes exec through so that the dialog can finish the run after naming the file.
    	if(filename.isEmpty()) {
            save_dialog(exec);
            return;
        }

    	// For empty text the file is deleted, recreated by the next block and written with "", so
    	// it ends up as a zero-length file.
    	if(edit1.getText().toString().isEmpty())
    		new File(filename).delete();

    	File temp = new File(filename);
    	// A failure here is ignored. FileOutputStream below then creates the file itself or
    	// throws, and that error is reported.
    	if(!temp.exists()) {
            try {
                temp.createNewFile();
            } catch (IOException e) { }
        }

    	try {
            FileOutputStream file = new FileOutputStream(filename);
            OutputStreamWriter os = new OutputStreamWriter(file);
            // Uses the platform default charset, the same one read_file's InputStreamReader uses.
            os.write(edit1.getText().toString());
            os.close();
        }catch(Throwable e){
            InfoDialog.getInstance("Write error", true).show(context);
            return;
        }

        // Reached only after a write that did not throw.
        if(exec){
            if(listener != null)
                listener.onExec(filename);
        }
    }
    
    /**
     * Returns the text after the last '/'. Each '/' resets the buffer: "a/b/c" gives "c", "name"
     * gives "name", and "a/" gives "".
     */
    private String get_file_name(String filename){
    	String temp_name = "";
    	int length = filename.length();
    	for(int i = 0; i < length; i ++){
    		temp_name += filename.charAt(i);
    		if(filename.charAt(i) == '/')
    			temp_name = "";
    	}
    	return temp_name;
    }
    
    /**
     * The local edit1 below is the name box in the dialog and shadows the editor field of the same
     * name.
     */
    private void save_dialog(final boolean exec){
        final Dialog dialog = new Dialog(context);
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_save_template);
        dialog.setCancelable(true);

        final EditText edit1 = (EditText)dialog.findViewById(R.id.textEdit1);
        Button button = (Button)dialog.findViewById(R.id.button1);
        // The hint doubles as the default name when the box is left empty.
        edit1.setHint("Script");
        ((TextView)dialog.findViewById(R.id.header)).setText("Save as");

        // Theme values other than 0 and 1 keep the layout's default button and separator.
        if(HexStaticVals.theme == 0) {
            button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector));
            dialog.findViewById(R.id.header_separator).setBackgroundColor(0xff333333);
        }else
        if(HexStaticVals.theme == 1){
            button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector_dark));
            dialog.findViewById(R.id.header_separator).setBackgroundColor(0xffbababa);
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = edit1.getText().toString();
                if(name.isEmpty())
                    name = edit1.getHint().toString();
                // The name is used unchecked. A name containing '/' forms a subpath of temp_path.
                filename = temp_path + "/" + name;
                set_title_open();
                // filename is non-empty now, so save_file writes instead of reopening the dialog.
                save_file(filename, exec);
                dialog.cancel();
            }
        });

        dialog.show();
    }
}
