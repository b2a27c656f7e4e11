/*
 * A dialog with a message, an optional checkbox and two or three side-by-side buttons, whose whole
 * view tree is built in code in onCreate. The constructors and the add and set methods only record
 * texts and flags, and onCreate reads them, so they take effect only when called before the dialog
 * is first shown. Each button passes the checkbox state, or false when there is no checkbox, to
 * its own listener, which the caller sets with the matching setter. The buttons split the width
 * from Utils.get_dlg_width evenly, and their colours follow HexStaticVals.theme.
 */
package com.zalneto.hexedit;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MultiButtonsDialog extends Dialog {
	private Context context;

	/**
	 * One callback per button, none set by default. The click handlers call them directly, so each
	 * shown button needs its listener set before it can be clicked.
	 */
	private onButton3Listener listener3;
	private onButton2Listener listener2;
	private onButton1Listener listener1;

	private String text_dialog;

	private String text_button1;
	private String text_button2;
	private String text_button3;
	private String text_check;

	/**
	 * Built in onCreate only when check is true; the click handlers read it only under that same
	 * flag.
	 */
	private CheckBox checkbox;
	
	/**
	 * Flags read by onCreate to pick the optional parts; the longer constructors and the add and
	 * set methods turn them on.
	 */
	private boolean red_text = false;
	private boolean three_buttons = false;
	private boolean check = false;

	public MultiButtonsDialog(Context context, String text_dialog, String text_button1, String text_button2) {
		super(context);
		this.text_dialog = text_dialog;
		this.text_button1 = text_button1;
		this.text_button2 = text_button2;
		this.context = context;
	}

	public MultiButtonsDialog(Context context, String text_dialog, String text_button1, String text_button2, String text_button3) {
		super(context);
		this.text_dialog = text_dialog;
		this.text_button1 = text_button1;
		this.text_button2 = text_button2;
		this.text_button3 = text_button3;
		three_buttons = true;
		this.context = context;
	}

	/**
	 * check is set to true whatever value is passed, so any constructor given a checkbox text
	 * shows the checkbox.
	 */
	public MultiButtonsDialog(Context context, String text_dialog, String text_button1, String text_button2, String text_button3, boolean check, String text_check) {
		super(context);
		this.text_dialog = text_dialog;
		this.text_button1 = text_button1;
		this.text_button2 = text_button2;
		this.text_button3 = text_button3;
		this.text_check = text_check;
		this.check = true;
		three_buttons = true;
		this.context = context;
	}

	public MultiButtonsDialog(Context context, String text_dialog, String text_button1, String text_button2, boolean check, String text_check) {
		super(context);
		this.text_dialog = text_dialog;
		this.text_button1 = text_button1;
		this.text_button2 = text_button2;
		this.text_check = text_check;
		this.check = true;
		this.context = context;
	}

	/*
	 * apply after constructor, before show
	 */
	public void addThrirdButton(String button_text) {
		// Same effect as the five-argument constructor: onCreate then adds a second divider and
		// the third button and splits the width by three.
		this.text_button3 = button_text;
		three_buttons = true;
	}

	public void addCheckBox(String text) {
		this.check = true;
		this.text_check = text;
	}

	public void setWarningTextColor() {
		red_text = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must precede setContentView further down, since the window feature cannot be
		// requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(false);
		int width = Utils.get_dlg_width(context);
		getWindow().setLayout(width, LayoutParams.WRAP_CONTENT);

		LinearLayout main_lay = new LinearLayout(context);
		main_lay.setOrientation(LinearLayout.VERTICAL);
		main_lay.setLayoutParams(new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT));

		TextView text_dialog = new TextView(context);
		text_dialog.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		text_dialog.setText(this.text_dialog);
		LinearLayout.LayoutParams text_params = new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
		// Adds 10 dp of space above and below the message.
		text_params.setMargins(0, dp_to_px(10), 0, dp_to_px(10));
		text_dialog.setLayoutParams(text_params);
		text_dialog.setGravity(Gravity.CENTER);
		if (red_text) {
			text_dialog.setTextColor(Color.RED);
			text_dialog.setTypeface(null, Typeface.BOLD);
		}
		main_lay.addView(text_dialog);

		if (check) {
			checkbox = new CheckBox(context);
			LinearLayout.LayoutParams checkbox_params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			checkbox_params.setMargins(0, 0, 0, dp_to_px(10));
			checkbox.setLayoutParams(checkbox_params);
			checkbox.setText(text_check);
			main_lay.addView(checkbox);
		}

		// Button row: button 1, a 1 dp divider, button 2, and, when three_buttons is set, a second
		// divider and button 3.
		LinearLayout lay = new LinearLayout(context);
		lay.setOrientation(LinearLayout.HORIZONTAL);
		lay.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		Button button_1 = new Button(context);
		button_1.setText(text_button1);
		button_1.setSingleLine();
		lay.addView(button_1);

		View view1 = new View(context);
		view1.setLayoutParams(new LinearLayout.LayoutParams(dp_to_px(1), LayoutParams.MATCH_PARENT));
		lay.addView(view1);

		Button button_2 = new Button(context);
		button_2.setText(text_button2);
		button_2.setSingleLine();
		lay.addView(button_2);

		Button button_3 = null;
		View view2 = null;
		if (three_buttons) {
			view2 = new View(context);
			view2.setLayoutParams(new LinearLayout.LayoutParams(dp_to_px(1), LayoutParams.MATCH_PARENT));
			lay.addView(view2);

			button_3 = new Button(context);
			button_3.setText(text_button3);
			button_3.setSingleLine();
			lay.addView(button_3);
		}

		main_lay.addView(lay);

		setContentView(main_lay);

		// Each button gets width / 3 or width / 2 pixels using integer division. For example, a
		// width of 1000 gives 333 px per button with three buttons and 500 px with two, and the 1
		// dp dividers sit between them.
		if (three_buttons) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width / 3, LayoutParams.WRAP_CONTENT);
			button_1.setLayoutParams(params);
			button_2.setLayoutParams(params);
			button_3.setLayoutParams(params);
		} else {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width / 2, LayoutParams.WRAP_CONTENT);
			button_1.setLayoutParams(params);
			button_2.setLayoutParams(params);
		}

		// Theme 0 pairs the light selector with dark grey dividers and theme 1 the dark selector
		// with light grey dividers; other values leave default backgrounds. button_3 and view2 are
		// touched only under three_buttons because they are null otherwise.
		switch (HexStaticVals.theme) {
		case (0):
			button_1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector));
			button_2.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector));
			view1.setBackgroundColor(0xff333333);
			if (three_buttons) {
				button_3.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector));
				view2.setBackgroundColor(0xff333333);
			}
			break;
		case (1):
			button_1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector_dark));
			button_2.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector_dark));
			view1.setBackgroundColor(0xffbababa);
			if (three_buttons) {
				button_3.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector_dark));
				view2.setBackgroundColor(0xffbababa);
			}
			break;
		}

		// Sends the checkbox state when a checkbox was built and false otherwise, so a listener
		// cannot tell an unchecked box from no box.
		button_1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (check)
					listener1.onClick(checkbox.isChecked());
				else
					listener1.onClick(false);
			}
		});

		button_2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (check)
					listener2.onClick(checkbox.isChecked());
				else
					listener2.onClick(false);
			}
		});

		if (three_buttons) {
			button_3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (check)
						listener3.onClick(checkbox.isChecked());
					else
						listener3.onClick(false);
				}
			});
		}
	} // onCreate

	/**
	 * Converts dp to pixels with the display density and rounds to the nearest pixel: 10 dp at
	 * density 2.75 gives 27.5 + 0.5, which truncates to 28 px.
	 */
	private int dp_to_px(int size) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (size * scale + 0.5f);
	}

	public void setOnButton1Listener(onButton1Listener listener) {
		this.listener1 = listener;
	}

	public void setOnButton2Listener(onButton2Listener listener) {
		this.listener2 = listener;
	}

	public void setOnButton3Listener(onButton3Listener listener) {
		this.listener3 = listener;
	}

	/**
	 * Each button has its own listener type, though all three share one method taking the checkbox
	 * state.
	 */
	public interface onButton3Listener {
		public abstract void onClick(boolean check);
	}

	public interface onButton2Listener {
		public abstract void onClick(boolean check);
	}

	public interface onButton1Listener {
		public abstract void onClick(boolean check);
	}

}
