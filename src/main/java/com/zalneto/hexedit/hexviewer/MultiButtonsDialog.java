/*
 * A message dialog with a centred title, an optional checkbox and a row of two or three
 * equal-width buttons, all built in code. The constructors and the add/set methods only set fields
 * and flags, and onCreate reads them when it builds the views, so they must be called before the
 * dialog is first shown. Each button calls its own listener with the checkbox state, or false when
 * there is no checkbox. Button backgrounds and separator colours follow HexStaticVals.theme.
 */
package com.zalneto.hexedit.hexviewer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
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
	 * text_button3 is shown only when three_buttons is true, and text_check only when check is
	 * true.
	 */
	private String text_dialog, text_button1, text_button2, text_button3, text_check;
	private CheckBox checkbox;
	
	/**
	 * All three flags are read only in onCreate, so changing them after the dialog is built has no
	 * visible effect.
	 */
	private boolean red_text=false;
	private boolean three_buttons=false;
	private boolean check=false;
	
	/**
	 * Two buttons and no checkbox: both optional flags stay false.
	 */
	public MultiButtonsDialog(Context context, String _text_dialog, String _text_button1, String _text_button2) {
		super(context);
		text_dialog=_text_dialog;
		text_button1=_text_button1;
		text_button2=_text_button2;
		this.context=context;
	}
	
	public MultiButtonsDialog(Context context, String _text_dialog, String _text_button1, String _text_button2, String _text_button3) {
		super(context);
		text_dialog=_text_dialog;
		text_button1=_text_button1;
		text_button2=_text_button2;
		text_button3=_text_button3;
		three_buttons=true;
		this.context=context;
	}
	
	/**
	 * Turns on both the third button and the checkbox.
	 */
	public MultiButtonsDialog(Context context, String _text_dialog, String _text_button1, String _text_button2, String _text_button3, boolean _flag, String _text_check) {
		super(context);
		text_dialog=_text_dialog;
		text_button1=_text_button1;
		text_button2=_text_button2;
		text_button3=_text_button3;
		text_check=_text_check;
		check=true;
		three_buttons=true;
		this.context=context;
	}
	
	/**
	 * Two buttons plus a checkbox.
	 */
	public MultiButtonsDialog(Context context, String _text_dialog, String _text_button1, String _text_button2, boolean _flag, String _text_check) {
		super(context);
		text_dialog=_text_dialog;
		text_button1=_text_button1;
		text_button2=_text_button2;
		text_check=_text_check;
		check=true;
		this.context=context;
	}
	
	/**
	 * Same result as the three-button constructor, but only if called before onCreate runs.
	 */
	public void addThrirdButton(String text) {
		text_button3=text;
		three_buttons=true;
	}
	
	public void addCheckBox(String text) {
		check=true;
		text_check=text;
	}
	
	/**
	 * Makes onCreate draw the title in bold red instead of the default style.
	 */
	public void setWarningTextColor() {
		red_text=true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow();
		// Must come before setContentView, because a window feature cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Only touches outside the dialog are ignored; the back key can still cancel it.
		this.setCanceledOnTouchOutside(false);
		// Every child width below comes from this one value, so the title, checkbox row and button
		// row line up with the window.
		int width=Utils.get_dlg_width(context);
		
		getWindow().setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		LinearLayout main_lay=new LinearLayout(context);
        main_lay.setOrientation(LinearLayout.VERTICAL);
        main_lay.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
        
        TextView title=new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
	title.setText(text_dialog);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp_to_px(10), 0, dp_to_px(10));
        title.setLayoutParams(params);
        title.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        if (red_text) {
        	title.setTextColor(Color.RED);
        	title.setTypeface(null, Typeface.BOLD);
        }
        
        main_lay.addView(title);
        
        // The checkbox exists only under this flag, and the click handlers read it only under the
        // same flag, so they never touch a null checkbox.
        if (check) {
        	checkbox=new CheckBox(context);
        	LinearLayout.LayoutParams params_check=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        	params_check.setMargins(0, 0, 0, dp_to_px(10));
        	checkbox.setLayoutParams(params_check);
        	checkbox.setText(text_check);
        	main_lay.addView(checkbox);
        }
        
        LinearLayout horizontal_buttons=new LinearLayout(context);
        horizontal_buttons.setOrientation(LinearLayout.HORIZONTAL);
        horizontal_buttons.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        
        Button button1=new Button(context);
        button1.setText(text_button1);
        button1.setSingleLine();
        horizontal_buttons.addView(button1);
        
        // A 1 dp wide vertical separator between buttons; its colour is set later in the theme
        // switch.
        View line1=new View(context);
        line1.setLayoutParams(new LinearLayout.LayoutParams(dp_to_px(1), LinearLayout.LayoutParams.MATCH_PARENT));
        horizontal_buttons.addView(line1);
        
        Button button2=new Button(context);
        button2.setText(text_button2);
        button2.setSingleLine();
        horizontal_buttons.addView(button2);
        
        Button button3=null;
		View line2=null;
        if (three_buttons) {
			line2=new View(context);
			line2.setLayoutParams(new LinearLayout.LayoutParams(dp_to_px(1), LinearLayout.LayoutParams.MATCH_PARENT));
			horizontal_buttons.addView(line2);
			
			button3=new Button(context);
			button3.setText(text_button3);
			button3.setSingleLine();
			horizontal_buttons.addView(button3);
		}
		
		main_lay.addView(horizontal_buttons);
        
        setContentView(main_lay);
        
        // The buttons split the width equally using integer division. For example, width 1000
        // gives 333 px each for three buttons, leaving 1 px unused, or 500 px each for two. These
        // params replace the default wrap-content ones that the buttons got when they were added.
        if (three_buttons) {
			button1.setLayoutParams(new LinearLayout.LayoutParams(width/3, LinearLayout.LayoutParams.WRAP_CONTENT));
			button2.setLayoutParams(new LinearLayout.LayoutParams(width/3, LinearLayout.LayoutParams.WRAP_CONTENT));
			button3.setLayoutParams(new LinearLayout.LayoutParams(width/3, LinearLayout.LayoutParams.WRAP_CONTENT));
		} else {
			button1.setLayoutParams(new LinearLayout.LayoutParams(width/2, LinearLayout.LayoutParams.WRAP_CONTENT));
			button2.setLayoutParams(new LinearLayout.LayoutParams(width/2, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
       	
       	// Theme 0 uses the light selector with dark grey separators, and theme 1 uses the dark
       	// selector with light grey ones. Any other value keeps the platform default button look
       	// and transparent separators.
       	switch (HexStaticVals.theme) {
       	case 0:
			button1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector));
			button2.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector));
			line1.setBackgroundColor(0xFF333333);
			if (three_buttons) {
				button3.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector));
				line2.setBackgroundColor(0xFF333333);
			}
			break;
		case 1:
			button1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector_dark));
			button2.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector_dark));
			line1.setBackgroundColor(0xFFBABABA);
			if (three_buttons) {
				button3.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector_dark));
				line2.setBackgroundColor(0xFFBABABA);
			}
			break;
       	}
		
		// A listener must be set for each visible button before it is clicked, because the handler
		// calls it without a null check.
		button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (check)
					listener1.onClick(checkbox.isChecked());
				else
					listener1.onClick(false);
			}
		});
		
		button2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (check)
					listener2.onClick(checkbox.isChecked());
				else
					listener2.onClick(false);
			}
		});
		
		if (three_buttons) {
			button3.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (check)
						listener3.onClick(checkbox.isChecked());
					else
						listener3.onClick(false);
				}
			});
		}
	}
	
    /**
     * All three button callbacks share the same signature, with flag carrying the checkbox state
     * at the moment of the click.
     */
    public interface onButton1Listener {
		void onClick(boolean flag);
	}
	
	public interface onButton2Listener {
		void onClick(boolean flag);
	}
	
	public interface onButton3Listener {
		void onClick(boolean flag);
	}
	
	private onButton1Listener listener1;
	private onButton2Listener listener2;
	private onButton3Listener listener3;
	private Context context;
	
	public void setOnButton1Listener(MultiButtonsDialog.onButton1Listener listener) {
		listener1=listener;
	}
	
	public void setOnButton2Listener(MultiButtonsDialog.onButton2Listener listener) {
		listener2=listener;
	}
	
	public void setOnButton3Listener(MultiButtonsDialog.onButton3Listener listener) {
		listener3=listener;
	}
	
	/**
	 * Converts density-independent pixels to pixels by rounding to the nearest pixel. For example,
	 * at density 2.75, 10 dp gives 27.5 + 0.5 = 28.0, which becomes 28 px.
	 */
	private int dp_to_px(int dp) {
		float scale=context.getResources().getDisplayMetrics().density;
		int px=(int) (dp*scale+0.5f);
		return px;
	}
}
