/*
 * Builds an AlertDialog with the same header-and-content layout as CustomDialog, plus standard
 * positive, neutral and negative buttons whose clicks run View.OnClickListener callbacks. Each
 * button is registered on the builder with a no-op listener so the dialog creates it, and the
 * slot-listener pair is kept in a list. After the first show, the real listeners are set on the
 * button views; this replaces the dialog's own handler, so a click no longer closes the dialog by
 * itself. The dialog field is null until create or show, and close and dismiss need it.
 */
package com.zalneto.hexedit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomDialogButtons {
    private LinearLayout mainLayout;
    private LinearLayout contentLayout;
    private LinearLayout titleLayout;
    private AlertDialog.Builder builder = null;
    private AlertDialog dialog = null;
    private Context context;
    private LayoutInflater inflater;
    private String titleText = null;
    /**
     * Each entry pairs a button slot with its listener; setButtonsListeners reads them after the
     * dialog is shown.
     */
    private ArrayList<ButtonData> buttons = new ArrayList<>();

    private int width = -1, height = -1;

    /**
     * Passing this no-op to the builder makes the dialog create the button; its clicks are later
     * routed to the stored listener.
     */
    private DialogInterface.OnClickListener defaultListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {

        }
    };

    public CustomDialogButtons(Context ctx){
        builder = new AlertDialog.Builder(ctx);
        context = ctx;
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mainLayout = (LinearLayout)inflater.inflate(R.layout.dialog_custom_title, null);
        contentLayout = (LinearLayout) mainLayout.findViewById(R.id.main_layout);
        titleLayout = (LinearLayout) mainLayout.findViewById(R.id.header_layout);
    }

    public CustomDialogButtons setTitle(String title){
        titleText = title;
        return this;
    }

    public CustomDialogButtons setPositiveButton (java.lang.String text, final android.view.View.OnClickListener listener){
        builder.setPositiveButton(text, defaultListener);

        buttons.add(new ButtonData(AlertDialog.BUTTON_POSITIVE, text, listener));

        return this;
    }

    public CustomDialogButtons setNeutralButton (java.lang.String text, final android.view.View.OnClickListener listener){
        builder.setNeutralButton(text, defaultListener);

        buttons.add(new ButtonData(AlertDialog.BUTTON_NEUTRAL, text, listener));

        return this;
    }

    public CustomDialogButtons setNegativeButton (java.lang.String text, final android.view.View.OnClickListener listener){
        builder.setNegativeButton(text, defaultListener);

        buttons.add(new ButtonData(AlertDialog.BUTTON_NEGATIVE, text, listener));

        return this;
    }

    public CustomDialogButtons setMessage(String msg){
        TextView text = new TextView(context);

        text.setText(msg);

        addView(text);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)text.getLayoutParams();

        params.rightMargin = Utils.dp_to_px(context, 10);
        params.leftMargin = Utils.dp_to_px(context, 10);

        return this;
    }

    public CustomDialogButtons addView(View v){
        contentLayout.addView(v);

        return this;
    }

    public CustomDialogButtons addView(int id){
        contentLayout.addView(inflater.inflate(id, null));

        return this;
    }

    public View findViewById(int id){
        return contentLayout.findViewById(id);
    }

    public AlertDialog create(){
        dialog = builder.create();

        // setView must come before the dialog is shown, and requestWindowFeature before any
        // content is added.
        if(titleText == null){
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setView(mainLayout);
        }else{
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setView(mainLayout);

                titleLayout.setVisibility(View.VISIBLE);

                ((TextView)titleLayout.findViewById(R.id.header)).setText(titleText);

                switch (HexStaticVals.theme){
                    case 0:
                        break;
                    case 1:
                        titleLayout.findViewById(R.id.header_separator).setBackgroundColor(0x7FBABABA);
                        break;
                }

                // With buttons present, the extra bottom view in the layout is made visible, in
                // this branch only.
                if(buttons.size() > 0)
                    mainLayout.findViewById(R.id.view_bottom_align).setVisibility(View.VISIBLE);
            }else{
                dialog.setTitle(titleText);
                dialog.setView(mainLayout);
            }
        }

        return dialog;
    }

    /**
     * getButton returns the button views only after the dialog has been shown, so this runs after
     * show. A listener set on the view overrides the builder's, so the callback must close the
     * dialog itself if that is wanted.
     */
    public void setButtonsListeners(){
        for (int i = 0, size = buttons.size(); i < size; i++) {
            ButtonData button = buttons.get(i);

            dialog.getButton(button.id).setOnClickListener(button.listener);
        }
    }

    public CustomDialogButtons show(){
        // A later show reuses the built dialog; the listeners set the first time stay on its
        // buttons.
        if(dialog != null){
            dialog.show();
        }else{
            dialog = create();

            dialog.show();

            setButtonsListeners();
        }

        return this;
    }

    public void close(){
        dialog.dismiss();
    }

    public void dismiss(){
        dialog.dismiss();
    }

    /**
     * Slot id from AlertDialog.BUTTON_* and the callback to attach to that button.
     */
    private static class ButtonData{
        public int id;
        public String text;
        public View.OnClickListener listener;

        public ButtonData(int id, String text, View.OnClickListener listener){
            this.id = id;
            this.text = text;
            this.listener = listener;
        }
    }
}
