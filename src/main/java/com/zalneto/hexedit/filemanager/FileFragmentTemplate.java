/*
 * Shows a file browser with two modes: a list of storages when now_dir is empty, and a directory
 * listing otherwise. Directory listings are read on a worker thread that has its own Looper,
 * started in onCreate. The results are applied on the UI thread, and view_counter keeps the list
 * and back button disabled while any load is pending. A long press puts the adapter into selection
 * mode, which switches the visible action buttons. Copy and cut record the selected names and
 * their directory, and paste later passes them to FileManager. The progress, info and
 * request-dialog methods post their work to the UI thread, so callers on other threads can use
 * them. Subclasses supply the header text and the back-button state.
 */
package com.zalneto.hexedit.filemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zalneto.hexedit.HexStaticVals;
import com.zalneto.hexedit.MenuDialog;
import com.zalneto.hexedit.R;
import com.zalneto.hexedit.Utils;
import com.zalneto.hexedit.dialogs.DialogInput;
import com.zalneto.hexedit.dialogs.InfoDialog;
import com.zalneto.hexedit.dialogs.MyDialogFragment;
import com.zalneto.hexedit.errors.Errors;

import java.io.File;
import java.util.ArrayList;

public abstract class FileFragmentTemplate extends Fragment
{
    /**
     * Handler bound to the looper of the worker thread started in onCreate; view_files_list posts
     * directory reads here so that file system access stays off the UI thread.
     */
    private Handler files_view_handler;
    /**
     * Mutable result that an anonymous runnable can set; it also serves as the monitor for the
     * wait and notify in showUserRequestDialog; done tells the waiter that the notify has come.
     */
    private class Result
    {
        public boolean result=false;
        public boolean done=false;
    }

    /**
     * Receives the checkbox state of the request dialog; the value is false when no checkbox text
     * was given and no checkbox was shown.
     */
    public interface UserRequest { void onClick(boolean checkbox_status); }

    /**
     * Created in onCreateView; the progress methods below touch it only from runnables posted to
     * the UI thread.
     */
    private FileProgressDialog pd;

    /**
     * Gets the full path of a tapped entry that is not a directory; open() calls it inside a
     * catch-all, so taps on files have an effect only once a listener is set.
     */
    private onFileChangeListener listener;
    public interface onFileChangeListener
    {
        public void onFileChange(String file_name);
    }

    public void setOnFileChangeListener(onFileChangeListener listener)
    {
        this.listener=listener;
    }

    /**
     * The host activity; it is cast to Activity for runOnUiThread throughout, so it must be one.
     * It is assigned in onCreate and again in onCreateView.
     */
    protected Context context;
    /**
     * The same "settings" preferences; the storage list reads "root" and "hide_non_accessable"
     * from here each time it is built, so those changes apply without calling read_settings.
     */
    private SharedPreferences mSettings;

    /**
     * STORAGES holds every known storage, and VIEW_STORAGES holds the ones currently listed. In
     * storage mode, VIEW_STORAGES is index-aligned with the adapter rows, so a clicked position
     * indexes it directly.
     */
    private Storages STORAGES;
    /**
     * Backing list shared with the adapter, which adds and clears entries in place; a new adapter
     * created over it in onCreateView starts from whatever entries it holds.
     */
    private ArrayList<FileHolder> values=new ArrayList<FileHolder>();
    private ArrayList<Storages.Storage> VIEW_STORAGES=new ArrayList<Storages.Storage>();

    // Settings
    private int TEXT_SIZE=0;
    /**
     * When false, getView limits each name to one line.
     */
    private boolean SHOW_FULL_NAME=false;
    /**
     * When false, names starting with '.' are dropped from directory listings.
     */
    private boolean HIDDEN=false;
    /**
     * Passed to FileManager.getFilesList in the order sort2, then sort1.
     */
    private int sort1,sort2;

    private ListView list1;
    private View layout_main;

    private MyListAdapter adapter;
    private ImageButton ibutton1,ibutton2,ibutton3,ibutton4,ibutton5,ibutton6,ibutton7,ibutton8;
    private LinearLayout panel;

    /**
     * Retains the instance, starts the listing worker thread and waits until its handler exists,
     * then initialises storages and settings.
     */
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // setRetainInstance can throw IllegalStateException, for example for nested fragments; it
        // is ignored, and creation continues without retention.
        try { setRetainInstance(true); }
        catch (IllegalStateException ise) {}

        // Files view handler
        final Object lock_wait_handler=new Object();
        // The lock is held before the thread starts. The worker cannot enter its synchronized
        // block to create the handler until wait() releases the lock, so the notifyAll cannot be
        // missed.
        synchronized (lock_wait_handler)
        {
            Thread t=new Thread(new Runnable()
            {
                @Override public void run()
                {
                    // new Handler() binds to the current thread's looper, so prepare must come
                    // first on the worker thread.
                    Looper.prepare();
                    synchronized (lock_wait_handler)
                    {
                        files_view_handler=new Handler();
                        lock_wait_handler.notifyAll();
                    }
                    // Blocks this thread for good, running each runnable posted to
                    // files_view_handler in order.
                    Looper.loop();
                }
            });
            t.start();
            if (files_view_handler==null) try { lock_wait_handler.wait(); } catch (InterruptedException ie) {}
        }

        // getActivity() can be null here if the fragment is not yet attached; init then returns
        // early, and onCreateView runs it again.
        context=getActivity();
        init();
    }

    private void init()
    {
        if (context==null) return;

        STORAGES=new Storages(context);
        read_settings();
    }

    /**
     * Protected so that subclasses can reload after settings change; the new values show on the
     * next list build or row render.
     */
    protected void read_settings()
    {
        SharedPreferences prefs=context.getSharedPreferences("settings",Context.MODE_PRIVATE);

        // Settings are read here, with defaults: hidden files off, full names off, both sort keys
        // 0, text size 1.
        HIDDEN=prefs.getBoolean("hidden_files",false);
        SHOW_FULL_NAME=prefs.getBoolean("show_full_name",false);

        sort1=prefs.getInt("sort1",0);
        sort2=prefs.getInt("sort2",0);
        TEXT_SIZE=prefs.getInt("files_text_size",1);
    }

    @Override public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Ignored in selection mode; otherwise it moves one directory up, or to the storage list.
     */
    protected void backButton()
    {
        if (adapter.isChange()) return;
        goBack();
    }

    /**
     * Returns true when the key press was consumed. It first leaves selection mode, and otherwise
     * returns goBack's result, which is false at the storage list so that the caller can handle
     * the key.
     */
    public boolean backButtonDevice()
    {
        if (adapter.isChange())
        {
            adapter.setChange(false);
            show_new_file_panel();
            return true;
        }
        return goBack();
    }

    /**
     * Paired with FileManager.addFragment in onCreateView.
     */
    @Override public void onDestroyView()
    {
        FileManager.removeFragment(this);
        super.onDestroyView();
    }

    /**
     * Builds the list view and its listeners each time the view is created. Fields such as now_dir
     * and values persist across recreation when the instance is retained.
     */
    @Override public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
    {
        FileManager.addFragment(this);
        context=getActivity();
        mSettings=context.getSharedPreferences("settings",Context.MODE_PRIVATE);
        pd=new FileProgressDialog(context);

        // Covers the case where onCreate ran without an activity and init returned early.
        if (STORAGES==null) init();

        layout_main=inflater.inflate(R.layout.dialog_file_manager,container,false);
        list1=(ListView)layout_main.findViewById(R.id.listView1);

        // Only themes 0 and 1 recolour the separator; any other value keeps the layout's colour.
        switch (HexStaticVals.theme)
        {
            case 0:
                layout_main.findViewById(R.id.separator_panel).setBackgroundColor(0xFF333333);
                break;
            case 1:
                layout_main.findViewById(R.id.separator_panel).setBackgroundColor(0xFFBABABA);
                break;
        }

        adapter=new MyListAdapter(context,values);
        list1.setAdapter(adapter);

        list1.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override public void onItemClick(AdapterView<?> arg0,View view,final int position,long arg3)
            {
                // In selection mode a tap toggles that row's checkbox instead of opening it.
                if (adapter.isChange())
                {
                    adapter.get(position).selected=!adapter.get(position).selected;
                    adapter.notifyDataSetChanged();
                } else open(position);
            }
        });

        list1.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override public boolean onItemLongClick(AdapterView<?> arg0,View arg1,final int position,long arg3)
            {
                // In a directory, a long press enters selection mode with only this row selected.
                // In the storage list it offers a single Delete item instead.
                if (!now_dir.isEmpty())
                {
                    adapter.setSelection(position);
                    show_all_actions_panel();
                } else
                {
                    String[] items={"Delete"};
                    AlertDialog.Builder builder=new AlertDialog.Builder(context);
                    builder.setItems(items,new DialogInterface.OnClickListener()
                    {
                        @Override public void onClick(DialogInterface dialog,int which)
                        {
                            // The four built-in storage names cannot be deleted; any other storage
                            // is removed from STORAGES and the storage list is rebuilt.
                            if (which==0)
                                if (VIEW_STORAGES.get(position).name.equals("internal") || VIEW_STORAGES.get(position).name.equals("external") || VIEW_STORAGES.get(position).name.equals("secondary") || VIEW_STORAGES.get(position).name.equals("emulated"))
                                    InfoDialog.getInstance("You can delete storages that was created manually only",false).show(context);
                                else
                                {
                                    STORAGES.remove(VIEW_STORAGES.get(position));
                                    view_files_list();
                                }
                        }
                    });
                    builder.create();
                    builder.show();
                }
                return true;
            }
        });

        add_panel_listeners();
        return layout_main;
    }

    /**
     * When going back reaches this directory, the next step returns to the storage list.
     */
    private String root_dir="";     // Root dir of current storage
    private String now_dir="";      // Now dir -> empty if uses storages mode
    /**
     * The root is always set to the primary external storage, whatever path is given. Only a path
     * that backs up to that root leaves for the storage list through the root check. The list is
     * not reloaded here.
     */
    public void setPath(String path)
    {
        root_dir=Environment.getExternalStorageDirectory().getAbsolutePath();
        now_dir=path;
    }

    /**
     * Returns false at the storage list. Otherwise it drops the last path segment; for example,
     * "/storage/emulated/0/Download" splits into "", "storage", "emulated", "0", "Download", and
     * rejoining all but the last gives "/storage/emulated/0".
     */
    private boolean goBack()
    {
        if (now_dir.isEmpty()) return false;

        if (now_dir.equals(root_dir))
        {
            now_dir="";
            root_dir="";
        } else
        {
            String s[]=now_dir.split("/");
            now_dir="";
            for (int i=0;i<s.length-1;i++)
            {
                if (!s[i].isEmpty()) now_dir=now_dir+"/"+s[i];
            }
            // A one-level path such as "/data" splits into "" and "data", which rejoin to empty,
            // so this restores "/". Splitting "/" itself gives no parts, so now_dir stays empty
            // and the storage list is shown.
            if (now_dir.isEmpty() && s.length>=2 && !s[1].isEmpty())
                now_dir="/";
        }

        view_files_list();
        return true;
    }

    /**
     * In storage mode the tapped storage's dir becomes both the current and the root directory;
     * exceptions such as an out-of-range position are swallowed.
     */
    private void open(int position)
    {
        if (now_dir.isEmpty())
        {
            try
            {
                now_dir=VIEW_STORAGES.get(position).dir;
                root_dir=now_dir;
                view_files_list();
            }
            catch (Exception e) {}
        } else
        {
            try
            {
                String name=adapter.get(position).name;
                final int item_type=adapter.get(position).type;
                // Directories and directory symlinks are entered, and the check avoids a doubled
                // slash when the current directory is "/". Any other type is handed to the
                // listener.
                if (item_type==TYPE_DIR || item_type==TYPE_DIR_SIM)
                {
                    if (!now_dir.equals("/")) now_dir=now_dir+"/"+name; else now_dir=now_dir+name;
                    view_files_list();
                } else
                {
                    listener.onFileChange(now_dir+"/"+name);
                }
            }
            catch (Exception e) {}
        }
    }

    /**
     * Number of directory loads posted but not yet applied; it is incremented by the caller and
     * decremented on the UI thread.
     */
    private int view_counter=0;

    /**
     * Runs view_files_list on the UI thread, for callers on other threads.
     */
    public void view_files_list_ui()
    {
        ((Activity)context).runOnUiThread(new Runnable()
        {
            @Override public void run()
            {
                view_files_list();
            }
        });
    }

    /**
     * Receives the current path, or "STORAGES" in storage mode.
     */
    protected abstract void setHeaderText(final String text);
    /**
     * Called with false while loads are pending and with true once the last one completes.
     */
    protected abstract void setButtonEnabled(boolean flag);

    /**
     * In a directory, it posts an asynchronous load to the worker thread; at the storage list, it
     * rebuilds the list synchronously from STORAGES.
     */
    protected void view_files_list()
    {
        if (!now_dir.isEmpty())
        {
            list1.setEnabled(false);        // Deny click on list1 while making view
            setButtonEnabled(false);        // Deny click to "back button" while making view

            view_counter++;
            // The path is taken when the load is posted; the sort fields are read when it runs on
            // the worker thread. A result for a path left meanwhile leaves the list alone.
            final String dir=now_dir;
            files_view_handler.post(new Runnable()
            {
                @Override public void run()
                {
                    final ArrayList<FileHolder> files=new ArrayList<FileHolder>();
                    // Fills files; a negative return is an error code, which is turned into text
                    // by Errors.get_error_string below.
                    final int get_res=FileManager.getFilesList(context,dir,sort2,sort1,files);

                    ((Activity)context).runOnUiThread(new Runnable()
                    {
                        @Override public void run()
                        {
                            final boolean current=dir.equals(now_dir);
                            // The adapter is cleared only when the result is still for the current
                            // path, so a stale result never wipes a newer listing.
                            if (current) { setHeaderText(now_dir); adapter.clear(); }

                            view_counter--;
                            // Only the last outstanding load re-enables input. For example, two
                            // quick navigations raise the counter to 2; the first result brings it
                            // to 1 and leaves input disabled, and the second brings it to 0.
                            if (view_counter==0)           // If all tasks are complete
                            {
                                list1.setEnabled(true);        // Allow click on list1 again
                                setButtonEnabled(true);        // Allow click to "back button" again
                            }
                            if (!current) return;
                            if (get_res<0)
                            {
                                InfoDialog.getInstance("Open directory failed\n"+Errors.get_error_string(get_res),true).show(context);
                                return;
                            }

                            for (int i=0,size=files.size();i<size;i++)
                            {
                                FileHolder file=files.get(i);
                                if (!HIDDEN)
                                {
                                    // Entries whose names begin with '.' are skipped unless hidden
                                    // files are on.
                                    if (file.name.charAt(0)!='.') adapter.add(file);
                                } else adapter.add(file);
                            }

                            adapter.notifyDataSetChanged();
                        }
                    });

                }
            });
        } else
        {
            // Every listed storage gets TYPE_DIR and a date of 0; getView shows the storage icon
            // in this mode regardless of type.
            adapter.clear();
            VIEW_STORAGES.clear();
            for (int i=0;i<STORAGES.size();i++)
            {
                // A storage is shown if root mode is on, or if hiding is turned off (it defaults
                // to on), or if it is the primary external storage, or if its directory is
                // readable.
                if (mSettings.getBoolean("root",false) ||
                    (mSettings.getBoolean("hide_non_accessable",true)==false || STORAGES.get(i).dir.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) || new File(STORAGES.get(i).dir).canRead())
                {
                    VIEW_STORAGES.add(STORAGES.get(i));
                    adapter.add(STORAGES.get(i).name,TYPE_DIR,0L);
                }
            }

            setHeaderText("STORAGES");
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    /*************************** FILE MANAGER PART ****************************/
    ////////////////////////////////////////////////////////////////////////////////
    private final int TYPE_DIR=0;
    /**
     * open() and getView compare FileHolder.type against these codes; symlink codes are handled
     * like their targets.
     */
    private final int TYPE_FILE=1;
    private final int TYPE_DIR_SIM=2;   // Dir symlink
    private final int TYPE_FILE_SIM=3;  // File symlink

    /**
     * Names of the selected entries, relative to action_dir; a snapshot taken at copy, cut, rename
     * and delete.
     */
    private ArrayList<String> action_path = new ArrayList<String>();        // Names of selected items
    /**
     * The directory the names in action_path came from, so that a paste after navigating elsewhere
     * still finds the sources.
     */
    private String action_dir="";

    ///////////////////////////////////////////////////////////
    private void get_change_items_list()
    {
        // Snapshots the current directory and the names of selected rows, in list order; any
        // earlier snapshot is replaced.
        action_dir=now_dir;
        action_path.clear();
        for (int i=0,size=adapter.size();i<size;i++)
        {
            FileHolder f=adapter.get(i);
            if (f.selected) action_path.add(f.name);
        }
    }

    /**
     * Chosen at copy or cut time, and read at paste to pick moveFile over copyFile.
     */
    private boolean action_cut=false;

    /**
     * Prefills the input with the first selected name. The whole selection and its directory go to
     * FileManager.renameFile, and an empty entry becomes "Unnamed". Selection mode is left
     * afterwards.
     */
    private void show_rename_file_dialog()
    {
        DialogInput dialog=new DialogInput();
        dialog.setTittle("Rename");

        if (action_path!=null && action_path.size()>0) dialog.setText(action_path.get(0));
        else dialog.setHint("File name");

        dialog.setOnClickListener(new DialogInput.OnClickListener()
        {
            @Override public void onClick(String text)
            {
                if (text.isEmpty()) text="Unnamed";
                FileManager.renameFile(context,action_path,action_dir,text);
                adapter.setChange(false);
                show_new_file_panel();
            }
        }).show(context);
    }

    /**
     * Both fields are required, and the name must differ from every existing storage name by exact
     * string comparison. The new storage's first argument is the current count in hex; for
     * example, with 10 storages it is "a". The list is then rebuilt.
     */
    private void show_new_storage_dialog()
    {
        new MyDialogFragment().setDialogCreator(new MyDialogFragment.OnCreateDialog()
        {
            @Override public Dialog onCreateDialog()
            {
                final LinearLayout layout=new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);

                final EditText edit1=new EditText(context);
                edit1.setSingleLine(true);
                edit1.setHint("Storage name");
                edit1.setId(0x1000);
                layout.addView(edit1);

                final EditText edit2=new EditText(context);
                edit2.setSingleLine(true);
                edit2.setHint("Path (mountpoint)");
                edit2.setId(0x1001);
                layout.addView(edit2);

                return new AlertDialog.Builder(context).setView(layout).setTitle("New storage").setNegativeButton("Ok",new DialogInterface.OnClickListener()
                {
                    @Override public void onClick(DialogInterface dialog,int which)
                    {
                        String name=edit1.getText().toString();
                        String path=edit2.getText().toString();
                        if (name.isEmpty() || path.isEmpty())
                            InfoDialog.getInstance("You need to enter storage name and its path",false).show(context);
                        else
                        {
                            boolean flag=false;
                            for (int i=0,num=STORAGES.size();i<num;i++)
                            {
                                if (STORAGES.get(i).name.equals(name))
                                {
                                    flag=true;
                                    break;
                                }
                            }

                            if (flag) InfoDialog.getInstance("Storage '"+name+"' is alrady exists",false).show(context);
                            else
                            {
                                STORAGES.add(new Storages.Storage(Integer.toString(STORAGES.size(),16),name,path));
                                view_files_list();
                            }
                        }
                    }
                }).create();
            }
        }).show(context);
    }

    /**
     * type is the MenuDialog position: 0 creates a file and 1 a directory, both inside the current
     * directory. Empty names are refused.
     */
    private void show_new_file_dialog(final int type)
    {
        DialogInput dialog=new DialogInput();
        dialog.setTittle("Create");
        dialog.setHint("File name");
        dialog.setOnClickListener(new DialogInput.OnClickListener()
        {
            @Override public void onClick(String text)
            {
                if (text.isEmpty())
                {
                    InfoDialog.getInstance("You need to enter file name",false).show(context);
                    return;
                }

                switch (type)
                {
                    case 0: FileManager.newFile(context,now_dir+"/"+text); break;
                    case 1: FileManager.newDir(context,now_dir+"/"+text); break;
                }

                view_files_list();
            }
        }).show(context);
    }

    /**
     * Button roles: 1 copy, 2 cut, 3 paste, 4 delete, 5 cancel, 6 create, 7 rename, 8 file
     * operations. Paste starts hidden, and the panel methods below switch the others.
     */
    private void add_panel_listeners()
    {
        ibutton1=(ImageButton)layout_main.findViewById(R.id.imageButton1);
        ibutton2=(ImageButton)layout_main.findViewById(R.id.imageButton2);
        ibutton3=(ImageButton)layout_main.findViewById(R.id.imageButton3);
        ibutton4=(ImageButton)layout_main.findViewById(R.id.imageButton4);
        ibutton5=(ImageButton)layout_main.findViewById(R.id.imageButton5);
        ibutton6=(ImageButton)layout_main.findViewById(R.id.imageButton6);
        ibutton7=(ImageButton)layout_main.findViewById(R.id.imageButton7);
        ibutton8=(ImageButton)layout_main.findViewById(R.id.imageButton8);
        panel=(LinearLayout)layout_main.findViewById(R.id.panel);

        final Resources res=context.getResources();
        ibutton3.setVisibility(View.GONE);

        Drawable buttonDrawable1=res.getDrawable(R.drawable.outline_hourglass_empty_black_36);
        Drawable buttonDrawable2=res.getDrawable(R.drawable.outline_delete_outline_black_36);

        Drawable buttonDrawable3=res.getDrawable(R.drawable.outline_file_copy_black_36);
        Drawable buttonDrawable4=res.getDrawable(R.drawable.outline_content_cut_black_36);
        Drawable buttonDrawable5=res.getDrawable(R.drawable.outline_content_paste_black_36);
        Drawable buttonDrawable6=res.getDrawable(R.drawable.outline_reply_black_36);
        Drawable buttonDrawable7=res.getDrawable(R.drawable.outline_add_black_36);
        Drawable buttonDrawable8=res.getDrawable(R.drawable.outline_create_black_36);

        // Theme 1 tints every icon white; theme 0 leaves the icons untinted.
        switch (HexStaticVals.theme)
        {
            case 1:

                int color=0xFFFFFFFF;
                layout_main.findViewById(R.id.separator_panel).setBackgroundColor(0xFFBABABA);
                buttonDrawable1.setColorFilter(color,PorterDuff.Mode.SRC_ATOP);
                buttonDrawable2.setColorFilter(color,PorterDuff.Mode.SRC_ATOP);
                buttonDrawable3.setColorFilter(color,PorterDuff.Mode.SRC_ATOP);
                buttonDrawable4.setColorFilter(color,PorterDuff.Mode.SRC_ATOP);
                buttonDrawable5.setColorFilter(color,PorterDuff.Mode.SRC_ATOP);
                buttonDrawable6.setColorFilter(color,PorterDuff.Mode.SRC_ATOP);
                buttonDrawable7.setColorFilter(color,PorterDuff.Mode.SRC_ATOP);
                buttonDrawable8.setColorFilter(color,PorterDuff.Mode.SRC_ATOP);
                break;
            case 0:
                layout_main.findViewById(R.id.separator_panel).setBackgroundColor(0xFF333333);
                break;
        }

        Utils.buttonEffect(ibutton1);
        Utils.buttonEffect(ibutton2);
        Utils.buttonEffect(ibutton3);
        Utils.buttonEffect(ibutton4);
        Utils.buttonEffect(ibutton5);
        Utils.buttonEffect(ibutton6);
        Utils.buttonEffect(ibutton7);
        Utils.buttonEffect(ibutton8);

        // Pairs each button with its icon; buttonDrawable1 goes to ibutton8 and buttonDrawable2 to
        // ibutton4.
        ibutton1.setBackgroundDrawable(buttonDrawable3);
        ibutton2.setBackgroundDrawable(buttonDrawable4);
        ibutton3.setBackgroundDrawable(buttonDrawable5);
        ibutton4.setBackgroundDrawable(buttonDrawable2);
        ibutton5.setBackgroundDrawable(buttonDrawable6);
        ibutton6.setBackgroundDrawable(buttonDrawable7);
        ibutton7.setBackgroundDrawable(buttonDrawable8);
        ibutton8.setBackgroundDrawable(buttonDrawable1);

        switch (HexStaticVals.theme)
        {
            case 1:
                panel.setBackgroundColor(Color.rgb(48,48,48));
                break;
        }

        // In a directory, it offers File or Directory; at the storage list, it opens the
        // new-storage dialog.
        set_button_listeners(ibutton6,new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                if (!now_dir.isEmpty())
                {
                    ArrayList<String> dialog_items=new ArrayList<String>();
                    dialog_items.add("File");
                    dialog_items.add("Directory");
                    final MenuDialog dlg=new MenuDialog(context,"Create",dialog_items);
                    dlg.setOnItemClickListener(new MenuDialog.onItemClickListener()
                    {
                        @Override public void onItemClick(int position)
                        {
                            show_new_file_dialog(position);
                            dlg.cancel();
                        }
                    });
                    dlg.show();
                } else show_new_storage_dialog();
            }
        },"Create new");

        // Opens the progress dialog; show_action_button and hide_action_button control whether
        // this button is visible.
        set_button_listeners(ibutton8,new View.OnClickListener()            // File operations
        {
            @Override public void onClick(View v)
            {
                showProgress();
            }
        },"Files operations");

        // Has no effect at the storage list.
        set_button_listeners(ibutton7,new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                if (now_dir.isEmpty()) return;

                get_change_items_list();
                show_rename_file_dialog();

            }
        },"Rename");

        // Switches to the paste panel and snapshots the selection, then leaves selection mode;
        // setChange does not clear the selected flags.
        set_button_listeners(ibutton1,new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                show_paste_panel();
                get_change_items_list();
                adapter.setChange(false);
                action_cut=false;
            }
        },"Copy");

        // Same steps as copy, with action_cut set so that paste moves the entries instead.
        set_button_listeners(ibutton2,new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                show_paste_panel();
                get_change_items_list();
                adapter.setChange(false);
                action_cut=true;
            }
        },"Cut");

        // Uses the last copy or cut snapshot, with action_dir as the source and the current
        // directory as the target, then returns to the create panel.
        set_button_listeners(ibutton3,new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                if (now_dir.isEmpty()) return;

                if (!action_cut) FileManager.copyFile(context,action_path,action_dir,now_dir);
                else FileManager.moveFile(context,action_path,action_dir,now_dir);
                adapter.setChange(false);
                show_new_file_panel();
            }
        },"Paste");

        // The snapshot is taken before the confirmation dialog opens; "Yes" deletes it, and "No"
        // leaves both the selection and the panel as they were.
        set_button_listeners(ibutton4,new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                get_change_items_list();
                new MyDialogFragment().setDialogCreator(new MyDialogFragment.OnCreateDialog()
                {
                    @Override public Dialog onCreateDialog()
                    {
                        return new AlertDialog.Builder(context).setMessage("Are you sure?").setCancelable(false).setNegativeButton("No",new DialogInterface.OnClickListener()
                        {
                            @Override public void onClick(DialogInterface dialog,int id) {}
                        }).setPositiveButton("Yes",new DialogInterface.OnClickListener()
                        {
                            @Override public void onClick(DialogInterface dialog,int id)
                            {
                                FileManager.deleteFile(context,action_path,action_dir,now_dir);
                                adapter.setChange(false);
                                show_new_file_panel();
                            }
                        }).create();
                    }
                }).show(context);
            }
        },"Delete");

        // Leaves selection mode and drops back to the create panel; it also abandons a pending
        // paste, since the paste button is hidden again.
        set_button_listeners(ibutton5,new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                adapter.setChange(false);
                show_new_file_panel();
            }
        },"Cancel");
    }

    /**
     * A long press shows the button's label as a toast; returning true consumes the press, so the
     * click listener does not also fire.
     */
    private void set_button_listeners(ImageButton b,View.OnClickListener listener,final String message)
    {
        b.setOnClickListener(listener);
        b.setOnLongClickListener(new View.OnLongClickListener()   // Add on click messages
        {
            @Override public boolean onLongClick(View arg0)
            {
                Toast toast=Toast.makeText(context.getApplicationContext(),message,Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER,0,25);
                toast.show();
                return true;
            }
        });
    }

    /**
     * The rename button is hidden as well; ibutton8 is not touched here.
     */
    private void show_new_file_panel()              // Show only the "Create new" button
    {
        ibutton1.setVisibility(View.GONE);
        ibutton2.setVisibility(View.GONE);
        ibutton3.setVisibility(View.GONE);
        ibutton4.setVisibility(View.GONE);
        ibutton5.setVisibility(View.GONE);
        ibutton6.setVisibility(View.VISIBLE);
        ibutton7.setVisibility(View.GONE);
    }

    /**
     * Create is hidden while items are selected, and paste stays hidden until copy or cut is
     * pressed.
     */
    private void show_all_actions_panel()           // Show actions for selected items
    {
        ibutton1.setVisibility(View.VISIBLE);
        ibutton2.setVisibility(View.VISIBLE);
        ibutton3.setVisibility(View.GONE);
        ibutton4.setVisibility(View.VISIBLE);
        ibutton5.setVisibility(View.VISIBLE);
        ibutton7.setVisibility(View.VISIBLE);
        ibutton6.setVisibility(View.GONE);
    }

    /**
     * Cancel and create keep the state the actions panel gave them: cancel visible, create hidden.
     */
    private void show_paste_panel()                 // Show "Paste" and "Back" buttons
    {
        ibutton3.setVisibility(View.VISIBLE);
        ibutton1.setVisibility(View.GONE);
        ibutton2.setVisibility(View.GONE);
        ibutton4.setVisibility(View.GONE);
        ibutton7.setVisibility(View.GONE);
    }

    ////////////////////////////////////////////////////////////////////////////////
    /************************** /FILE MANAGER PART ****************************/
    ////////////////////////////////////////////////////////////////////////////////

    private class MyListAdapter extends ArrayAdapter<FileHolder>
    {
        /**
         * Selection mode: while true, rows show checkboxes and taps toggle selection instead of
         * opening.
         */
        private boolean CHANGE=false;

        private final Context context;
        private final ArrayList<FileHolder> values;

        private Drawable dir_icon;
        private Drawable file_icon;
        private Drawable storage_icon;

        public void setChange(boolean change)
        {
            CHANGE=change;
            notifyDataSetChanged();
        }

        /**
         * Enters selection mode and clears every selected flag, then selects pos.
         */
        public void setSelection(int pos)
        {
            CHANGE=true;
            for (int i=0,size=values.size();i<size;i++)
                values.get(i).selected=false;
            values.get(pos).selected=true;
            notifyDataSetChanged();
        }

        public boolean isChange() { return CHANGE; }

        public MyListAdapter(Context context,ArrayList<FileHolder> values)
        {
            super(context,R.layout.files_list_item,values);
            this.context=context;
            this.values=values;
            dir_icon=context.getResources().getDrawable(R.drawable.dir);
            file_icon=context.getResources().getDrawable(R.drawable.file);
            storage_icon=context.getResources().getDrawable(R.drawable.storage);
        }

        // Add item with a selection state
        public void add(String name,int type,long date,boolean selected)
        {
            // Each add notifies the list view; the storage loop and the listing loop therefore
            // notify once per entry.
            values.add(new FileHolder(type,date,name,selected));
            notifyDataSetChanged();
        }

        public void add(String name,int type,long date)
        {
            add(name,type,date,false);
        }

        @Override public void clear()
        {
            values.clear();
            notifyDataSetChanged();
        }

        public int size()
        {
            return values.size();
        }

        public FileHolder get(int id)
        {
            return values.get(id);
        }

        /**
         * Cached in the row's tag so that recycled rows skip the findViewById lookups.
         */
        private class ViewHolder
        {
            public TextView textView;
            public ImageView imageView;
            public CheckBox checkBox;

            public ViewHolder(TextView tv,ImageView iv,CheckBox cb)
            {
                textView=tv;
                imageView=iv;
                checkBox=cb;
            }
        }

        @Override public View getView(int position,View convertView,ViewGroup parent)
        {
            ViewHolder holder;
            if (convertView==null)
            {
                LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView=inflater.inflate(R.layout.files_list_item,parent,false);

                TextView textView=(TextView)convertView.findViewById(R.id.label);
                ImageView imageView=(ImageView)convertView.findViewById(R.id.icon);
                CheckBox  checkBox=(CheckBox)convertView.findViewById(R.id.check);

                holder=new ViewHolder(textView,imageView,checkBox);
                convertView.setTag(holder);
            } else holder=(ViewHolder)convertView.getTag();

            FileHolder now=values.get(position);
            holder.textView.setText(now.name);

            if (isChange())
            {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(now.selected);
            } else holder.checkBox.setVisibility(View.GONE);

            // Rows are recycled, so the max-lines limit set here stays on a reused row.
            if (!SHOW_FULL_NAME) holder.textView.setMaxLines(1);            // Single line names unless full names are shown

            LinearLayout.LayoutParams iparams=(LinearLayout.LayoutParams)holder.imageView.getLayoutParams();

            // Phones use sizes one step smaller: TEXT_SIZE 1 gives 18sp text with a 32dp icon on a
            // phone, the same as TEXT_SIZE 0 on other devices. Other TEXT_SIZE values leave the
            // row's existing sizes.
            if (HexStaticVals.device==HexStaticVals.DEV_PHONE)
            {
                switch (TEXT_SIZE)
                {
                    case 0:
                        holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
                        iparams.height=Utils.dp_to_px(context,28);
                        iparams.width=iparams.height;
                        iparams.leftMargin=Utils.dp_to_px(context,2);
                        iparams.rightMargin=Utils.dp_to_px(context,4);
                        break;
                    case 1:
                        holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                        iparams.height=Utils.dp_to_px(context,32);
                        iparams.width=iparams.height;
                        iparams.leftMargin=Utils.dp_to_px(context,4);
                        iparams.rightMargin=Utils.dp_to_px(context,6);
                        break;
                    case 2:
                        holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,25);
                        iparams.height=Utils.dp_to_px(context,48);
                        iparams.width=iparams.height;
                        iparams.leftMargin=Utils.dp_to_px(context,6);
                        iparams.rightMargin=Utils.dp_to_px(context,8);
                        break;
                }
            } else
            {
                switch (TEXT_SIZE)
                {
                    case 0:
                        holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                        iparams.height=Utils.dp_to_px(context,32);
                        iparams.width=iparams.height;
                        iparams.leftMargin=Utils.dp_to_px(context,4);
                        iparams.rightMargin=Utils.dp_to_px(context,6);
                        break;
                    case 1:
                        holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,25);
                        iparams.height=Utils.dp_to_px(context,48);
                        iparams.width=iparams.height;
                        iparams.leftMargin=Utils.dp_to_px(context,6);
                        iparams.rightMargin=Utils.dp_to_px(context,8);
                        break;
                    case 2:
                        holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,30);
                        iparams.height=Utils.dp_to_px(context,64);
                        iparams.width=iparams.height;
                        iparams.leftMargin=Utils.dp_to_px(context,8);
                        iparams.rightMargin=Utils.dp_to_px(context,14);
                        break;
                }
            }

            holder.imageView.setLayoutParams(iparams);
            // The three drawables are shared by all rows, so their tint is set again on every
            // render; other themes keep whatever filter was set before.
            switch (HexStaticVals.theme)
            {
                case 1:
                    int color=0xFFFFFFFF;
                    dir_icon.setColorFilter(color,PorterDuff.Mode.SRC_ATOP);
                    file_icon.setColorFilter(color,PorterDuff.Mode.SRC_ATOP);
                    storage_icon.setColorFilter(color,PorterDuff.Mode.SRC_ATOP);
                    break;
                case 0:
                    color=0xFF333333;
                    dir_icon.setColorFilter(color,PorterDuff.Mode.SRC_ATOP);
                    file_icon.setColorFilter(color,PorterDuff.Mode.SRC_ATOP);
                    storage_icon.setColorFilter(color,PorterDuff.Mode.SRC_ATOP);
                    break;
            }

            // In storage mode every row gets the storage icon. Symlinks use the icons of their
            // targets, and unknown types get the file icon.
            if (now_dir.isEmpty())
                holder.imageView.setImageDrawable(storage_icon);             // Storages
            else
            {
                switch (now.type)
                {
                    case TYPE_DIR:
                        holder.imageView.setImageDrawable(dir_icon);
                        break;
                    case TYPE_DIR_SIM:
                        holder.imageView.setImageDrawable(dir_icon);
                        break;
                    case TYPE_FILE:
                        holder.imageView.setImageDrawable(file_icon);
                        break;
                    case TYPE_FILE_SIM:
                        holder.imageView.setImageDrawable(file_icon);
                        break;
                    default:
                        holder.imageView.setImageDrawable(file_icon);
                        break;
                }
            }

            return convertView;
        }
    }

    /***************************************************************************************************/
    /************************************ PROGRESS DIALOG RELATED **************************************/
    /***************************************************************************************************/

    public void showProgress()
    {
        ((Activity)context).runOnUiThread(new Runnable()
        {
            @Override public void run()
            {
                // Shown only if it is not already showing, so repeated calls do not reopen it.
                if (!pd.isShowing()) pd.show();
            }
        });
    }

    public void hideProgress()
    {
        ((Activity)context).runOnUiThread(new Runnable()
        {
            @Override public void run()
            {
                // dismiss can throw IllegalStateException, for example once the activity state is
                // saved; it is ignored.
                if (pd.isShowing())
                    try { pd.dismiss(); } catch (IllegalStateException e) {}
            }
        });
    }

    public void updateProgress(final ArrayList<Long> id, final ArrayList<String> msg, final ArrayList<Integer> values, final ArrayList<Integer> max_values, final ArrayList<Boolean> run_states)
    {
        // Shallow copies of the five lists are made on the calling thread before posting, so that
        // later changes the caller makes to its own lists do not reach the posted update.
        final ArrayList<Long> id1=(ArrayList<Long>)id.clone();
        final ArrayList<String> msg1=(ArrayList<String>)msg.clone();
        final ArrayList<Integer> values1=(ArrayList<Integer>)values.clone();
        final ArrayList<Integer> max_values1=(ArrayList<Integer>)max_values.clone();
        final ArrayList<Boolean> run_states1=(ArrayList<Boolean>)run_states.clone();

        ((Activity)context).runOnUiThread(new Runnable()
        {
            @Override public void run()
            {
                // Kept current while hidden too, so a reopened dialog lists only running operations.
                pd.create();
                // pd.create() builds the dialog's content without showing it, so this update has
                // views to apply to even while the dialog is hidden.
                pd.updateProgress(id1,msg1,values1,max_values1,run_states1);
            }
        });
    }

    public void showInfo(final String message)
    {
        ((Activity)context).runOnUiThread(new Runnable()
        {
            @Override public void run()
            {
                // Posted to the UI thread, so any thread may call this.
                InfoDialog.getInstance(message,false).show(context);
            }
        });
    }

    /**
     * Blocks the calling thread until the dialog has been handed to the UI thread, and returns
     * whether showing it succeeded, not which button was pressed. The answer arrives later through
     * the UserRequest callbacks. A notify that comes before the wait is not lost: done is already
     * set then.
     */
    public boolean showUserRequestDialog(final String message,final String txt1,final String txt2,final String txt3,final String txt4,final UserRequest onNegative,final UserRequest onNeutral,final UserRequest onPositive)
    {
        // The waiter checks done in a loop instead of relying on the notify alone.
        final Result result=new Result();

        ((Activity)context).runOnUiThread(new Runnable()
        {
            @Override public void run()
            {
                try
                {
                    MyDialogFragment dialog=new MyDialogFragment();
                    // Not cancelable, so it closes only through one of its buttons. A button with
                    // null or empty text is omitted; the callback of each button that is given
                    // must be non-null.
                    dialog.setCancelable(false);
                    dialog.setDialogCreator(new MyDialogFragment.OnCreateDialog()
                    {
                        @Override public Dialog onCreateDialog()
                        {
                            final CheckBox check1;
                            if (txt4!=null && !txt4.isEmpty()) { check1=new CheckBox(context); check1.setText(txt4); }
                            else check1=null;

                            AlertDialog.Builder dlg=new AlertDialog.Builder(context);
                            if (message!=null && !message.isEmpty()) dlg.setMessage(message);
                            // setView receives null when there is no checkbox, which leaves the
                            // dialog with no custom view.
                            dlg.setView(check1);
                            if (txt1!=null && !txt1.isEmpty()) dlg.setNegativeButton(txt1,new DialogInterface.OnClickListener()
                            {
                                @Override public void onClick(DialogInterface dlg,int which)
                                {
                                    onNegative.onClick((check1==null) ? false:check1.isChecked());
                                }
                            });
                            if (txt2!=null && !txt2.isEmpty()) dlg.setNeutralButton(txt2,new DialogInterface.OnClickListener()
                            {
                                @Override public void onClick(DialogInterface dlg,int which)
                                {
                                    onNeutral.onClick((check1==null) ? false:check1.isChecked());
                                }
                            });
                            if (txt3!=null && !txt3.isEmpty()) dlg.setPositiveButton(txt3,new DialogInterface.OnClickListener()
                            {
                                @Override public void onClick(DialogInterface dlg,int which)
                                {
                                    onPositive.onClick((check1==null) ? false:check1.isChecked());
                                }
                            });

                            return dlg.create();
                        }
                    }).show(context);

                    // Set only after show returns without throwing; it reports that the dialog was
                    // shown, not which choice was made.
                    result.result=true;
                } catch (Exception e)
                {
                    result.result=false;
                }
                // done is set under the lock before notify, so a waiter that arrives later sees it
                // and does not block.
                synchronized (result) { result.done=true; result.notify(); }
            }
        });

        // On the UI thread, runOnUiThread runs the runnable at once, so done is already true and
        // no wait happens. An interrupt ends the wait early and returns the current result, which
        // defaults to false.
        synchronized (result) { try { while (!result.done) result.wait(); } catch (InterruptedException e) {} }
        return result.result;
    }

    public void show_action_button()
    {
        ((Activity)context).runOnUiThread(new Runnable()
        {
            @Override public void run()
            {
                // The check skips the call when the view has not been created yet.
                if (ibutton8!=null)
                    ibutton8.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hide_action_button()
    {
        ((Activity)context).runOnUiThread(new Runnable()
        {
            @Override public void run()
            {
                if (ibutton8!=null)
                    ibutton8.setVisibility(View.GONE);
            }
        });
    }
}
