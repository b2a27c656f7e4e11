/*
 * Activity that hosts a single file-browser fragment and opens the chosen file in another app.
 * onCreate applies the theme from HexStaticVals before inflating the layout. It then reuses or
 * adds the fragment under tag "8" and registers a listener. That listener finds a MIME type from
 * the file extension, asks the user to pick a type when none is found, and then builds a VIEW
 * intent. The back key goes to the fragment first. The context and the runnable queue are static,
 * so they are shared by every instance.
 */
package com.zalneto.hexedit;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import com.zalneto.hexedit.dialogs.InfoDialog;
import com.zalneto.hexedit.dialogs.TemplateProgressActivity;
import com.zalneto.hexedit.filemanager.FileFragmentTemplate;
import com.zalneto.hexedit.filemanager.FileFragmentToolbar;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

public class FileActivity extends TemplateProgressActivity {
    /**
     * Holds the most recently created instance. getActualContext prefers it over the per-instance
     * field.
     */
    private static Context context_s;

    @Override
    public Context getActualContext()
    {
        return context_s == null ? context: context_s;
    }

    @Override
    public void initExecDequ()
    {
        // The queue is static, so this replaces the queue shared by all instances.
        exec_dequ = new LinkedList<Runnable>();
    }

    @Override
    public LinkedList<Runnable> getExecDequ()
    {
        return exec_dequ;
    }

    private Context context;
    private static LinkedList<Runnable> exec_dequ;

    private ActionBar actionBar;
    private FragmentManager fragmentManager;
    private FileFragmentToolbar fileFragment;

    private Drawable action_back;

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPostResume()
    {
        super.onPostResume();
        // Re-shows the fragment after every resume, so a fragment hidden earlier becomes visible
        // again.
        fragmentManager.beginTransaction().show(fileFragment).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = this;
        context_s = this;

        // The icon is loaded before the theme switch because each case tints it: dark grey for the
        // light theme and white for the dark one.
        action_back = getResources().getDrawable(R.drawable.outline_west_black_36);

        // set theme
        // The theme is set before setContentView so the layout picks it up. Values other than 0 or
        // 1 keep the default theme and leave the back icon untinted.
        switch(HexStaticVals.theme)
        {
            case 0:
            {
                setTheme(R.style.AppTheme);
                action_back.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
            }
            break;
            case 1:
            {
                setTheme(R.style.AppThemeDark);
                action_back.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
            }
            break;
        }


        setContentView(R.layout.activity_hex_n);

        actionBar = getActionBar();

        fragmentManager = getSupportFragmentManager();

        // Looking the fragment up by tag first means a recreated activity reuses the fragment the
        // fragment manager restored, rather than adding a second one.
        fileFragment = (FileFragmentToolbar)fragmentManager.findFragmentByTag("8");
        if(fileFragment == null)
        {
            // create fragment
            fileFragment = new FileFragmentToolbar();
            fragmentManager.beginTransaction().add(R.id.content_frame, fileFragment, "8").commit();
        }

        fileFragment.setOnFileChangeListener(new FileFragmentTemplate.onFileChangeListener(){
            @Override
            public void onFileChange(String s)
            {
                // For "song.mp3", get_ext yields "mp3" and the map returns its type. An unknown
                // extension gives null and opens the chooser.
                String type = get_mime_type(s);
                if(type == null || type.isEmpty())
                {
                    ArrayList<String> arr_list = new ArrayList<String>();
                    arr_list.add("Text");
                    arr_list.add("Audio");
                    arr_list.add("Video");
                    arr_list.add("Image");
                    arr_list.add("Other");
                    final MenuDialog dlg = new MenuDialog(context, "Open as", arr_list);
                    dlg.setOnItemClickListener(new MenuDialog.onItemClickListener(){
                       @Override
                       public void onItemClick(int pos)
                       {
                           String type;
                           // Positions follow the order of arr_list. Each type is found through a
                           // sample extension, except "Other", which sends the wildcard type.
                           switch (pos)
                           {
                               case 0:
                                   type = get_mime_type(".txt");
                                   break;
                               case 1:
                                   type = get_mime_type(".mp3");
                                   break;
                               case 2:
                                   type = get_mime_type(".mp4");
                                   break;
                               case 3:
                                   type = get_mime_type(".jpeg");
                                   break;
                               case 4:
                                   type = "*/*";
                                   break;
                               default:
                                   // Positions outside 0 to 4 send an empty type.
                                   type = "";
                                   break;
                           }
                           open_file_intent(s, type);
                           dlg.cancel();
                       }
                    });
                    dlg.show();
                }else{
                    open_file_intent(s, type);
                }
            }
        });

        // show home button in the action bar
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        if(actionBar != null)
            actionBar.setHomeAsUpIndicator(action_back);
    }

    /**
     * Returns the text after the last dot, so "a/b.tar.gz" gives "gz". With no dot, the whole
     * string comes back.
     */
    private String get_ext(String s)
    {
        String ext = "";
        int len = s.length();
        for(int i = 0; i < len; i++)
        {
            ext += s.charAt(i);
            if(s.charAt(i) == '.')
            {
                ext = "";
            }
        }
        return ext;
    }

    private String get_mime_type(String s)
    {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(get_ext(s));
    }

    private void open_file_intent(String s, String type)
    {
        Intent i = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        // Up to API 23 a file URI is used. Newer versions need a content URI from FileProvider,
        // whose authority string must match a declared provider.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            uri = Uri.parse("file:///"+s);
        } else {
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(context, "com.zalneto.hexedit.provider", new File(s));
        }
        // setFlags replaces the flags set above, so the final flags are NEW_TASK plus the read
        // grant on both branches.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.setDataAndType(uri, type);
        i.putExtra(Intent.EXTRA_STREAM, uri);
        // Checking for a handler first shows a dialog instead of letting startActivity throw when
        // no app can open the type.
        if (i.resolveActivity(context.getPackageManager()) != null) {
            startActivity(i);
        } else {
            InfoDialog.getInstance("Not found the APP, which can to open this file", false).show(context);
        }
    }

    @Override
    public void onBackPressed()
    {
        // The fragment handles back first, for example to move up a directory. The activity closes
        // only when the fragment returns false.
        if(!fileFragment.backButtonDevice())
            super.onBackPressed();
    }
}
