/*
 * Wraps an Android Dialog whose content is a shared layout with a header area and a content area.
 * Callers add views or a message to the content area through chained calls, then call show or
 * create. create chooses how the title appears: below Lollipop the window title is hidden and the
 * header area inside the layout shows the text; otherwise the platform title is used. Sizes given
 * through setSizes are applied to the window once it is showing.
 */
package com.zalneto.hexedit;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CustomDialog{
    private String titleText = null;
    private Dialog dialog;
    private LinearLayout mainLayout, contentLayout, titleLayout;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Both stay -1 until setSizes; the window is resized only when both are set.
     */
    private int width = -1;
    private int height = -1;

    public CustomDialog(Context ctx){
        context = ctx;

        dialog = new Dialog(ctx);
        inflater = dialog.getLayoutInflater();
        mainLayout = (LinearLayout)inflater.inflate(R.layout.dialog_custom_title, null);
        contentLayout = (LinearLayout) mainLayout.findViewById(R.id.main_layout);
        titleLayout = (LinearLayout) mainLayout.findViewById(R.id.header_layout);
    }

    public CustomDialog setTitle(String title){
        titleText = title;
        return this;
    }

    /**
     * Searches only the content area, not the header.
     */
    public View findViewById(int res){
        return contentLayout.findViewById(res);
    }

    public CustomDialog addView(View v){
        contentLayout.addView(v);

        return this;
    }

    public CustomDialog addView(int id){
        contentLayout.addView(inflater.inflate(id, null));

        return this;
    }

    public CustomDialog setMessage(String msg){
        TextView text = new TextView(context);

        text.setText(msg);

        // The view is added first because LinearLayout supplies default LayoutParams on addView;
        // before that, getLayoutParams returns null. The margins are then set on that same params
        // object.
        addView(text);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)text.getLayoutParams();

        params.rightMargin = Utils.dp_to_px(context, 10);
        params.leftMargin = Utils.dp_to_px(context, 10);

        return this;
    }

    public CustomDialog setSizes(int width, int height){
        this.width = width;
        this.height = height;

        // If the dialog is not yet showing, the sizes wait for show.
        if(dialog.isShowing()){
            setLayoutSizes();
        }

        return this;
    }

    public CustomDialog setDefaultSizes(){
        return this;
    }

    private void setLayoutSizes(){
        if(width != -1 && height != -1) {
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL);
        }
    }

    /**
     * In every branch, feature requests come before setContentView, as the platform requires;
     * theme 1 dims the header separator.
     */
    public Dialog create(){
        if(titleText == null){
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(mainLayout);
        }else{
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(mainLayout);

                titleLayout.setVisibility(View.VISIBLE);

                ((TextView)titleLayout.findViewById(R.id.header)).setText(titleText);

                switch (HexStaticVals.theme){
                    case 0:
                        break;
                    case 1:
                        titleLayout.findViewById(R.id.header_separator).setBackgroundColor(0x7FBABABA);
                        break;
                }
            }else{
                dialog.setTitle(titleText);
                dialog.setContentView(mainLayout);
            }
        }

        return dialog;
    }

    public CustomDialog show(){
        dialog = create();

        dialog.show();

        // Sizing runs after show so it applies to the displayed window.
        setLayoutSizes();

        return this;
    }
}
