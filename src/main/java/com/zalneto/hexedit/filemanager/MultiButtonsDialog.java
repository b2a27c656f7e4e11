/*
 * Builds a simple question dialog in code: a centred message, an optional checkbox, and a row of
 * two or three single-line buttons split by thin dividers. The constructors and setters only
 * record texts and flags, and onCreate turns them into views when the dialog is first shown. Each
 * button forwards the checkbox state, or false when there is no checkbox, to its own listener
 * interface. The dialog has no built-in close action, so listeners decide whether to dismiss it.
 * Divider and button colours follow the app-wide HexStaticVals.theme.
 */
package com.zalneto.hexedit.filemanager;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalneto.hexedit.HexStaticVals;
import com.zalneto.hexedit.R;
import com.zalneto.hexedit.Utils;

public class MultiButtonsDialog extends Dialog {
	
    /**
     * Two-button form; the context is kept in ctx because every view is built from it later in
     * onCreate, not here.
     */
    public MultiButtonsDialog(Context context, String _text_dialog, String _text_button1, String _text_button2) {
        super(context);
        text_dialog = _text_dialog;
        text_button1 = _text_button1;
        text_button2 = _text_button2;
        ctx = context;
    }

    public MultiButtonsDialog(Context context, String _text_dialog, String _text_button1, String _text_button2, String _text_button3) {
        super(context);
        text_dialog = _text_dialog;
        text_button1 = _text_button1;
        text_button2 = _text_button2;
        text_button3 = _text_button3;
        three_buttons = true;
        ctx = context;
    }

    /**
     * Sets up three buttons plus a checkbox, so onCreate adds the checkbox row above the buttons.
     */
    public MultiButtonsDialog(Context context, String _text_dialog, String _text_button1, String _text_button2, String _text_button3, boolean _check, String _text_check) {
        super(context);
        text_dialog = _text_dialog;
        text_button1 = _text_button1;
        text_button2 = _text_button2;
        text_button3 = _text_button3;
        text_check = _text_check;
        check = true;
        three_buttons = true;
        ctx = context;
    }

    public MultiButtonsDialog(Context context, String _text_dialog, String _text_button1, String _text_button2, boolean _check, String _text_check) {
        super(context);
        text_dialog = _text_dialog;
        text_button1 = _text_button1;
        text_button2 = _text_button2;
        text_check = _text_check;
        check = true;
        ctx = context;
    }

    /**
     * These setters only change flags and texts, so they take effect only if called before the
     * dialog is first shown, when onCreate reads them.
     */
    public void addThrirdButton(String _text_button3) {
        text_button3 = _text_button3;
        three_buttons = true;
    }

    public void addCheckBox(String _text_check) {
        check = true;
        text_check = _text_check;
    }

    public void setWarningTextColor() {
        red_text = true;
    }

    /**
     * Builds the whole layout on first show from the stored flags: message label, optional
     * checkbox, then the button row, then theme colours, then click handlers.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
        // Every width below is derived from this one value, so the label and the button row line
        // up with the window.
        int dlg_width = Utils.get_dlg_width(ctx);
        getWindow().setLayout(dlg_width, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout main_layout = new LinearLayout(ctx);
        main_layout.setOrientation(LinearLayout.VERTICAL);
        main_layout.setLayoutParams(new LinearLayout.LayoutParams(dlg_width, ViewGroup.LayoutParams.MATCH_PARENT));
        // v stays null unless there is a third button; the theme switch only touches it inside a
        // three_buttons check.
        View v = null;
        TextView label = new TextView(ctx);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        label.setText(text_dialog);
        LinearLayout.LayoutParams label_params = new LinearLayout.LayoutParams(dlg_width, ViewGroup.LayoutParams.WRAP_CONTENT);
        label_params.setMargins(0, dp_to_px(10), 0, dp_to_px(10));
        label.setLayoutParams(label_params);
        label.setGravity(Gravity.CENTER);
        if (red_text) {
            label.setTextColor(Color.RED);
            label.setTypeface(null, Typeface.BOLD);
        }
        main_layout.addView(label);
        // The checkbox is kept in a field because the click handlers read its state later.
        if (check) {
            checkbox = new CheckBox(ctx);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            param.setMargins(0, 0, 0, dp_to_px(10));
            checkbox.setLayoutParams(param);
            checkbox.setText(text_check);
            main_layout.addView(checkbox);
        }
        LinearLayout buttons_layout = new LinearLayout(ctx);
        buttons_layout.setOrientation(LinearLayout.HORIZONTAL);
        buttons_layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button button1 = new Button(ctx);
        button1.setText(text_button1);
        button1.setSingleLine();
        buttons_layout.addView(button1);
        // A 1dp-wide view stretched to the row height acts as a vertical divider between the first
        // two buttons.
        View v1 = new View(ctx);
        v1.setLayoutParams(new LinearLayout.LayoutParams(dp_to_px(1), LinearLayout.LayoutParams.MATCH_PARENT));
        buttons_layout.addView(v1);

        Button button2 = new Button(ctx);
        button2.setText(text_button2);
        button2.setSingleLine();
        buttons_layout.addView(button2);
        Button button3 = null;
        if (three_buttons) {
            v = new View(ctx);
            v.setLayoutParams(new LinearLayout.LayoutParams(dp_to_px(1), LinearLayout.LayoutParams.MATCH_PARENT));
            buttons_layout.addView(v);
            button3 = new Button(ctx);
            button3.setText(text_button3);
            button3.setSingleLine();
            buttons_layout.addView(button3);
        }
        main_layout.addView(buttons_layout);
        setContentView(main_layout);

        // Buttons share the dialog width evenly: with dlg_width 900, three buttons get 300 px each
        // and two get 450 px each. The dividers add their 1dp on top.
        if (three_buttons) {
            LinearLayout.LayoutParams lay_button_params = new LinearLayout.LayoutParams(dlg_width / 3, ViewGroup.LayoutParams.WRAP_CONTENT);
            button1.setLayoutParams(lay_button_params);
            button2.setLayoutParams(lay_button_params);
            button3.setLayoutParams(lay_button_params);
        } else {
            LinearLayout.LayoutParams lay_button_params = new LinearLayout.LayoutParams(dlg_width / 2, ViewGroup.LayoutParams.WRAP_CONTENT);
            button1.setLayoutParams(lay_button_params);
            button2.setLayoutParams(lay_button_params);
        }
        // Theme 0 uses the light selector with dark dividers, and theme 1 the dark selector with
        // light dividers; any other value leaves the default button backgrounds.
        switch (HexStaticVals.theme) {
        case 0: {
            button1.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.dialog_button_selector));
            button2.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.dialog_button_selector));
            v1.setBackgroundColor(0xff333333);
            if (three_buttons) {
                button3.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.dialog_button_selector));
                v.setBackgroundColor(0xff333333);
            }
            break;
        }
        case 1: {
            button1.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.dialog_button_selector_dark));
            button2.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.dialog_button_selector_dark));
            v1.setBackgroundColor(0xffbababa);
            if (three_buttons) {
                button3.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.dialog_button_selector_dark));
                v.setBackgroundColor(0xffbababa);
            }
            break;
        }
        }
        // The matching listener must be set before the button is pressed, because the handler
        // calls it without a null check. The dialog is not dismissed here.
        button1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					if (check) {
                        listener1.onClick(checkbox.isChecked());
                    } else {
                        listener1.onClick(false);
                    }
				}          
            });

        button2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
                    if (check) {
                        listener2.onClick(checkbox.isChecked());
                    } else {
                        listener2.onClick(false);
                    }
				}
            });
        if (three_buttons) {
            button3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
				if (check) {
                        listener3.onClick(checkbox.isChecked());
                    } else {
                        listener3.onClick(false);
                    }
				}
            });
        }
    }

    /**
     * Converts dp to pixels with rounding: at density 1.5, 10dp gives 15 + 0.5 = 15.5, which is
     * cut to 15, and 1dp gives 2.
     */
    private int dp_to_px(int dp) {
        float px = dp * ctx.getResources().getDisplayMetrics().density;
        return (int)(px + 0.5f);
    }

    public void setOnButton1Listener(onButton1Listener listener) {
        listener1 = listener;
    }

    public void setOnButton2Listener(onButton2Listener listener) {
        listener2 = listener;
    }

    public void setOnButton3Listener(onButton3Listener listener) {
        listener3 = listener;
    }

    /**
     * Each button has its own one-method interface; the boolean is the checkbox state at click
     * time, or false when no checkbox was added.
     */
    public interface onButton1Listener {
        public abstract void onClick(boolean check);
    }

    public interface onButton2Listener {
        public abstract void onClick(boolean check);
    }

    public interface onButton3Listener {
        public abstract void onClick(boolean check);
    }

    private onButton1Listener listener1;
    private onButton2Listener listener2;
    private onButton3Listener listener3;
    private String text_dialog, text_button1, text_button2, text_button3, text_check;
    /**
     * All three flags start false, which gives a plain two-button dialog with normal text colour.
     */
    private boolean red_text = false, three_buttons = false, check = false;
    private CheckBox checkbox;
    private Context ctx;
}
