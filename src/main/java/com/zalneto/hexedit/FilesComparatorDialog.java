/*
 * Compares two user-chosen files byte by byte and reports the outcome in the dialog. Each folder
 * button opens a file picker whose callback writes the picked path into its own field and closes
 * the picker. The compare button checks that both paths are filled in and exist, then shows a
 * progress dialog the user cannot dismiss. It runs cmpFiles on a new thread and posts back through
 * the hosting Activity to close the progress dialog and turn the result code into a message.
 */
package com.zalneto.hexedit;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.*;

public class FilesComparatorDialog extends Dialog {
    private Context context;
    /**
     * Created afresh for each comparison. The worker thread's callback uses it to close the dialog
     * that was opened.
     */
    private ProgressDialog pd;

    public FilesComparatorDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_files_comparator);
        setCancelable(true);

        // Called after setContentView. The width comes from Utils.get_dlg_width, and the height
        // follows the content.
        getWindow().setLayout(Utils.get_dlg_width(context), LinearLayout.LayoutParams.WRAP_CONTENT);

        final TextView edit1 = (TextView) this.findViewById(R.id.edit1);
        final TextView edit2 = (TextView) this.findViewById(R.id.edit2);
        final TextView view1 = (TextView) this.findViewById(R.id.view1);
        Button button1 = (Button) this.findViewById(R.id.button1);
        final ImageButton ibutton1 = (ImageButton) this.findViewById(R.id.ibutton1);
        final ImageButton ibutton2 = (ImageButton) this.findViewById(R.id.ibutton2);

        // One Drawable instance backs both folder buttons, so the white tint applied for theme 1
        // shows on both.
        Drawable panel_open = context.getResources().getDrawable(R.drawable.open);

        // Only themes 0 and 1 set the separator colour and the button background, and other values
        // keep the layout defaults.
        switch (HexStaticVals.theme) {
            case 0: {
                this.findViewById(R.id.header_separator).setBackgroundColor(0xff333333);
                button1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector));
                break;
            }
            case 1: {
                this.findViewById(R.id.header_separator).setBackgroundColor(0xffbababa);
                button1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector_dark));
                panel_open.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
                break;
            }
        }

        ibutton1.setBackgroundDrawable(panel_open);
        ibutton2.setBackgroundDrawable(panel_open);

        ibutton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                final FileDialog dlg = new FileDialog();
                Bundle args = new Bundle();
                args.putBoolean("remember_path", false);
                dlg.setArguments(args);
                dlg.setOnFileChangeListener(new FileDialog.onFileChangeListener() {
                    @Override
                    public void onFileChange(String path) {
                        edit1.setText(path);
                        // Closes the picker once a file is chosen. The path is only displayed here
                        // and is not checked until compare is pressed.
                        dlg.dismiss();
                    }
                });
                dlg.show(context);
            }
        });

        ibutton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                final FileDialog dlg = new FileDialog();
                Bundle args = new Bundle();
                args.putBoolean("remember_path", false);
                dlg.setArguments(args);
                dlg.setOnFileChangeListener(new FileDialog.onFileChangeListener() {
                    @Override
                    public void onFileChange(String path) {
                        edit2.setText(path);
                        dlg.dismiss();
                    }
                });
                dlg.show(context);
            }
        });

        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                final String fname1 = edit1.getText().toString();
                final String fname2 = edit2.getText().toString();

                // Empty paths are refused before the file system is touched.
                if (fname1.isEmpty() || fname2.isEmpty()) {
                    new InfoDialog(context, "You need to choose a both files", false).show();
                    return;
                }

                // exists() is also true for a directory. Opening a directory fails inside cmpFiles
                // and shows "File opening failed". A file removed between this check and the read
                // gives the same message.
                if (!(new File(fname1).exists()) || !(new File(fname2).exists())) {
                    new InfoDialog(context, "You need to choose the existing files", false).show();
                    return;
                }
                pd = new ProgressDialog(context);
                pd.setMessage("Compare...");
                // Not cancelable, so the user cannot close it while the worker thread still runs.
                pd.setCancelable(false);
                pd.show();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs off the UI thread, since matching files are read to their end.
                        final int code = cmpFiles(fname1, fname2);

                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pd.setCancelable(true);
                                pd.cancel();

                                switch(code) {
                                    case -1:
                                        view1.setText("File opening failed");
                                        break;
                                    case 0:
                                        view1.setText("Files are the same");
                                        break;
                                    case 1:
                                        view1.setText("Files do not match (different lengths)");
                                        break;
                                    case 2:
                                        view1.setText("Files do not match");
                                        break;
                                    // cmpFiles only returns -1, 0, 1 or 2, so this branch just
                                    // mirrors case 2.
                                    default:
                                        view1.setText("Files do not match");
                                        break;
                                }
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /**
     * Stands in for the native FindLib.cmpFiles, which the library does not have: -1 a file cannot
     * be read, 0 same, 1 lengths differ, 2 contents differ.
     */
    private static int cmpFiles(String fname1, String fname2) {
        // Both streams are opened first, so a missing or unreadable file throws
        // FileNotFoundException, which is an IOException, and yields -1. try-with-resources closes
        // both streams on every return.
        try (InputStream in1 = new BufferedInputStream(new FileInputStream(fname1));
             InputStream in2 = new BufferedInputStream(new FileInputStream(fname2))) {
            // Lengths are compared before any byte is read. For example, files of 10 and 12 bytes
            // return 1 at once.
            if (new File(fname1).length() != new File(fname2).length())
                return 1;
            // With equal lengths, both streams end together. For example, "abc" against "abd"
            // matches twice and returns 2 at the third byte. read() gives bytes as 0 to 255, so an
            // early -1 from the second stream never equals a byte and also counts as a mismatch.
            for (int c; (c = in1.read()) != -1; )
                if (c != in2.read())
                    return 2;
            // Reached only when every byte of the first file matched the second.
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }
}
