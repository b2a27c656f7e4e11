/*
 * Builds the same message, optional checkbox and two or three buttons as MultiButtonsDialog, but
 * through AlertDialog.Builder, which places and sizes the buttons itself. Texts and flags are
 * recorded by the constructors and the add and set methods and read only by show(), so they must
 * be set before that call. Each show() creates a new AlertDialog and keeps it in dialog. The
 * buttons go into the builder's positive, neutral and negative slots, and each passes the checkbox
 * state, or false without a checkbox, to a listener typed with MultiButtonsDialog's interfaces.
 */
package com.zalneto.hexedit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

/*
 * NEW MODERN DIALOG
 */

public class MultiButtonsDialogNew {

	private Context context;

	/**
	 * Null until show() runs and replaced by every later show(), so the close methods reach only
	 * the most recently created dialog.
	 */
	private AlertDialog dialog;

	/**
	 * Typed with the interfaces nested in MultiButtonsDialog, so a listener written for that
	 * dialog can be passed to these setters as well.
	 */
	private MultiButtonsDialog.onButton3Listener listener3;
	private MultiButtonsDialog.onButton2Listener listener2;
	private MultiButtonsDialog.onButton1Listener listener1;

	private String text_dialog;

	private String text_button1;
	private String text_button2;
	private String text_button3;
	private String text_check;

	private CheckBox checkbox;

	private boolean red_text = false;
	private boolean three_buttons = false;
	private boolean check = false;

	public MultiButtonsDialogNew(Context context, String text_dialog,
			String text_button1, String text_button2) {
		this.text_dialog = text_dialog;
		this.text_button1 = text_button1;
		this.text_button2 = text_button2;
		this.context = context;
	}

	public MultiButtonsDialogNew(Context context, String text_dialog,
			String text_button1, String text_button2, String text_button3) {
		this.text_dialog = text_dialog;
		this.text_button1 = text_button1;
		this.text_button2 = text_button2;
		this.text_button3 = text_button3;
		three_buttons = true;
		this.context = context;
	}

	public MultiButtonsDialogNew(Context context, String text_dialog,
			String text_button1, String text_button2, String text_button3,
			boolean check, String text_check) {
		this.text_dialog = text_dialog;
		this.text_button1 = text_button1;
		this.text_button2 = text_button2;
		this.text_button3 = text_button3;
		this.text_check = text_check;
		// Unlike MultiButtonsDialog, the check argument is stored as given, so passing false hides
		// the checkbox even though a text is supplied.
		this.check = check;
		three_buttons = true;
		this.context = context;
	}

	public MultiButtonsDialogNew(Context context, String text_dialog,
			String text_button1, String text_button2, boolean check,
			String text_check) {
		this.text_dialog = text_dialog;
		this.text_button1 = text_button1;
		this.text_button2 = text_button2;
		this.text_check = text_check;
		this.check = check;
		this.context = context;
	}

	public void addThrirdButton(String text) {
		this.text_button3 = text;
		three_buttons = true;
	}

	public void addCheckBox(String text) {
		this.check = true;
		this.text_check = text;
	}

	public void setWarningTextColor() {
		red_text = true;
	}

	public void show() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		LinearLayout main_lay = new LinearLayout(context);
		main_lay.setOrientation(LinearLayout.VERTICAL);

		TextView text_dialog = new TextView(context);
		text_dialog.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		text_dialog.setText(this.text_dialog);
		// No width or margins are set on the message here; the AlertDialog lays out the custom
		// view.
		text_dialog.setGravity(Gravity.CENTER);
		if (red_text) {
			text_dialog.setTextColor(Color.RED);
			text_dialog.setTypeface(null, Typeface.BOLD);
		}
		main_lay.addView(text_dialog);

		if (check) {
			checkbox = new CheckBox(context);
			LinearLayout.LayoutParams checkbox_params = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			checkbox_params.setMargins(0, 0, 0, dp_to_px(10));
			checkbox.setLayoutParams(checkbox_params);
			checkbox.setText(text_check);
			main_lay.addView(checkbox);
		}

		builder.setView(main_lay);

		// Button 1 takes the positive slot, button 2 the neutral and button 3 the negative. The
		// platform decides their order on screen, and the AlertDialog dismisses itself after a
		// handler runs.
		builder.setPositiveButton(text_button1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Sends the checkbox state when a checkbox exists and false otherwise; the
						// listener must have been set before the click.
						if (check)
							listener1.onClick(checkbox.isChecked());
						else
							listener1.onClick(false);
					}
				});

		builder.setNeutralButton(text_button2,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (check)
							listener2.onClick(checkbox.isChecked());
						else
							listener2.onClick(false);
					}
				});

		if (three_buttons) {
			builder.setNegativeButton(text_button3,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int id) {
							if (check)
								listener3.onClick(checkbox.isChecked());
							else
								listener3.onClick(false);
						}
					});
		}

		// The created dialog is kept so that close, cancel and dismiss can dismiss it later.
		dialog = builder.create();
		dialog.show();

	}

	/**
	 * Rounds to the nearest pixel: 10 dp at density 1.5 gives 15.5, which truncates to 15 px.
	 */
	private int dp_to_px(int size) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (size * scale + 0.5f);
	}

	public void setOnButton1Listener(MultiButtonsDialog.onButton1Listener listener) {
		this.listener1 = listener;
	}

	public void setOnButton2Listener(MultiButtonsDialog.onButton2Listener listener) {
		this.listener2 = listener;
	}

	public void setOnButton3Listener(MultiButtonsDialog.onButton3Listener listener) {
		this.listener3 = listener;
	}

	public interface onButton3Listener {
		public abstract void onClick(boolean check);
	}

	public interface onButton2Listener {
		public abstract void onClick(boolean check);
	}

	public interface onButton1Listener {
		public abstract void onClick(boolean check);
	}

	/**
	 * close, cancel and dismiss all just dismiss the stored dialog; before the first show() they
	 * do nothing.
	 */
	public void close() {
		if (dialog != null)
			dialog.dismiss();
	}

	public void cancel() {
		if (dialog != null)
			dialog.dismiss();
	}

	public void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	public void setCancelable(boolean b) {
	}

}
