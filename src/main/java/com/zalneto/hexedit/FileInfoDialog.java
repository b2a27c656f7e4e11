/*
 * Shows a dialog about one file given by its full path: its name, folder, byte size, last-modified
 * time and the size rounded up to whole file-system blocks. onCreate builds everything at once
 * from java.io.File and StatFs. Two buttons copy the folder or the full path to the clipboard, and
 * a third closes the dialog. HexStaticVals.theme picks the close button background and the
 * separator colour.
 */
package com.zalneto.hexedit;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.StatFs;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class FileInfoDialog extends Dialog
{
    /**
     * Full path as passed in; every label and both copy buttons derive from it.
     */
    private String  FILENAME;

    private Context context;

    private TextView view1;
    private TextView view2;
    private TextView view3;
    private TextView view4;
    private TextView head;

    private Button button1;
    private Button button2;
    private Button button3;

    public FileInfoDialog(Context context, String FILENAME) 
    {
        super(context);

        this.FILENAME = FILENAME;
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, as Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_file_info, null);

        setContentView(dialogView);

        view1 = dialogView.findViewById(R.id.label1);
        view2 = dialogView.findViewById(R.id.label2);
        view3 = dialogView.findViewById(R.id.label3);
        view4 = dialogView.findViewById(R.id.label4);
        head  = dialogView.findViewById(R.id.header);

        button1 = dialogView.findViewById(R.id.button1);
        button2 = dialogView.findViewById(R.id.button2);
        button3 = dialogView.findViewById(R.id.button3);
        

        context.getSharedPreferences("settings", Context.MODE_PRIVATE);

        // Only themes 0 and 1 are styled; with theme -1 the layout's own button background and
        // separator colour stay.
        if (HexStaticVals.theme == 0)//светлая
		{
	        button3.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector));
		    View line = dialogView.findViewById(R.id.header_separator);
		    line.setBackgroundColor(0xff333333);
		}
		else if (HexStaticVals.theme == 1)//темная
		{
	        button3.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector_dark));
		    View line = dialogView.findViewById(R.id.header_separator);
		    line.setBackgroundColor(0xffBABABA);
		}

        
        File fl = new File(FILENAME);
        long blocksize = 0;
        // File.length and lastModified give 0 for a missing file, so such a file shows 0 B and the
        // epoch time.
        long size = fl.length();

        head.setText(get_name(FILENAME));
        view1.setText(get_path(FILENAME));
        view2.setText(get_size_str(size));
        
        //дата
        SimpleDateFormat date = new SimpleDateFormat("MM.dd.yyyy HH:mm:ss");
        
        view3.setText(date.format(fl.lastModified()));

        try
        {
        	// Block size comes from the file system of the containing folder; any exception falls
        	// back to 4096 bytes.
        	StatFs stat = new StatFs(get_path(FILENAME));
            blocksize = stat.getBlockSize();
        }
        catch (Exception e)
        {
            blocksize = 4096;
        }
        
        //размер, занимаемый на диске (округление до целого числа блоков)
        while(size % blocksize != 0) size++;
        
        // size is now a whole number of blocks: 5000 bytes on 4096-byte blocks became 8192, while
        // 0 and exact multiples stay unchanged.
        view4.setText(get_size_str(size));

        button1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View p1)
			{
				// Copies only the folder part, ending with its slash.
				ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		        clipboard.setText(get_path(FILENAME));
			}
		});
        
        button2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View p1)
			{
				ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		        clipboard.setText(FILENAME);
			}
		});
        
        button3.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View p1)
			{
				dismiss();
			}
		});
    }

    /**
     * Divides by 1024 while the quotient is at least 1, counting the steps in i, so 1536 gives
     * result 1.5 and i 1. The value of i picks the unit, and the exact count follows in brackets,
     * giving "1.5 Kb (1 536 B)". Under 1024 bytes only "512 B" style text is returned.
     */
    private String get_size_str(long size)
    {
        double result = size;
        int i = 0;

        while (result / 1024 >= 1)
        {
            result /= 1024;
            i++;
        }

        DecimalFormat df = new DecimalFormat("#.##");

        String size_str = "";

        switch (i)
        {
            case 1:
                size_str = df.format(result) + " Kb ";
                break;
            case 2:
                size_str = df.format(result) + " Mb ";
                break;
            case 3:
                size_str = df.format(result) + " Gb ";
                break;
        }

        if (i >= 1)    size_str += "(";

        String str = Long.toString(size);

        int leng = str.length();

        // Inserts a space before each digit that has a multiple of three digits to its right,
        // except at the start: "1048576" becomes "1 048 576".
        for (int j = 0; j < leng; j++)
        {
            if ((leng - j) % 3 == 0 && j != 0)              size_str += " ";
            size_str += str.charAt(j);
        }

        size_str += " B";

        if (i >= 1)    size_str += ")";

        return size_str;
    }

    /**
     * Returns the text after the last slash: "/sdcard/a.bin" gives "a.bin", a path without slashes
     * comes back whole, and one ending in a slash gives an empty string.
     */
    private String get_name(String PATH)
    {
        String CURRENT = "";

        int size = PATH.length();
        for (int i = 0; i < size; i++)
        {
            CURRENT += PATH.charAt(i);
            if (PATH.charAt(i) == '/')    CURRENT = "";
        }

        return CURRENT;
    }

    /**
     * Keeps everything up to and including the last slash, so "/sdcard/a.bin" gives "/sdcard/" and
     * a path without a slash gives an empty string.
     */
    private String get_path(String PATH)
    {
        String PTH = "";//путь
        String current = "";//текущее состояние

        int size = PATH.length();
        for (int i = 0; i < size; i++)
        {
            current += PATH.charAt(i);
            if (PATH.charAt(i) == '/')
            {
                PTH += current;
                current = "";
            }
        }
        return PTH;
    }


}
