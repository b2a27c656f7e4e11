/*
 * Dialog that embeds a FileFragment as a child and reports the file the user picks to a
 * caller-supplied listener. getInstance stores the start path. onViewCreated adds the child
 * fragment once and sets that path on it each time the view is created. A pick calls the listener
 * and then, unless setAutocancel(false) was called, cancels the dialog.
 */
package com.zalneto.hexedit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.zalneto.hexedit.dialogs.MyDialogFragment;
import com.zalneto.hexedit.filemanager.FileFragment;
import com.zalneto.hexedit.filemanager.FileFragmentTemplate;

public class FileDialog extends MyDialogFragment {
    private View layout_main;
    private FileFragmentTemplate frag;
    private onFileChangeListener listener;
    private String PATH = "";
    private boolean autocancel = true;

    public static FileDialog getInstance(String PATH)
    {
        FileDialog d = new FileDialog();
        d.PATH = PATH;
        return d;
    }

    public void setAutocancel(boolean b)
    {
        autocancel = b;
    }

    @Override
    public void onViewCreated(View view, Bundle b)
    {
        super.onViewCreated(view, b);
        super.setDefaultSize(true);

        // The null check keeps a second view creation from adding another child fragment. setPath
        // still runs every time.
        if(frag == null)
        {
            frag = new FileFragment();
            frag.setOnFileChangeListener(new FileFragmentTemplate.onFileChangeListener()
            {
                @Override
                public void onFileChange(String s)
                {
                    // Called without a null check, so setOnFileChangeListener must be called
                    // before the user picks a file.
                    listener.onFileChange(s);
                    if(autocancel)
                        getDialog().cancel();
                }
            });
            getChildFragmentManager().beginTransaction().add(R.id.framelayout, frag).commit();
        }
        frag.setPath(PATH);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        setCancelable(true);
        // The back key still closes the dialog, but a touch outside it does not.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        layout_main = inflater.inflate(R.layout.dialog_file_manager_main, container);
        return layout_main;
    }

    public void setOnFileChangeListener(onFileChangeListener l)
    {
        listener = l;
    }

    public interface onFileChangeListener
    {
        void onFileChange(String s);
    }
}
