/*
 * A single-button message dialog: the text and a warning flag are fixed at construction, and
 * onCreate builds the dialog_warning layout, sizes the window to Utils.get_dlg_width and styles
 * the text red and bold when warning is set. A caller may register an OnButtonListener before the
 * button is pressed; pressing runs it, if set, and then cancels the dialog. The back key also
 * cancels, but a touch outside does not.
 */
package com.zalneto.hexedit;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/* Use the inner class to set onClick ->
 * dialog.setOnButtonListener(new InfoDialog.OnButtonListener() ...
 */

public class InfoDialog extends Dialog {
	private Context context;
	/**
	 * Stays null until setOnButtonListener is called; the click handler checks for null, so
	 * registering no listener is allowed.
	 */
	private OnButtonListener listener = null;
	private String text;
	private boolean warning;

	public InfoDialog(Context context, String text, boolean warning) {
		super(context);
		this.context = context;
		this.text = text;
		this.warning = warning;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_warning);
		setCancelable(true);
		setCanceledOnTouchOutside(false);
		int width = Utils.get_dlg_width(context);
		getWindow().setLayout(width, LayoutParams.WRAP_CONTENT);

		TextView text_view = (TextView) findViewById(R.id.warning_view);

		Button button = (Button) findViewById(R.id.button1);

		if (warning) {
			text_view.setTextColor(Color.RED);
			text_view.setTypeface(null, Typeface.BOLD);
		}
		// Theme 0 uses the light button selector and theme 1 the dark one; other values keep the
		// layout's default background.
		switch (HexStaticVals.theme) {
		case (0):
			button.setBackgroundDrawable(context.getResources().getDrawable(
					R.drawable.dialog_button_selector));
			break;
		case (1):
			button.setBackgroundDrawable(context.getResources().getDrawable(
					R.drawable.dialog_button_selector_dark));
			break;
		}

		text_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		text_view.setText(text);

		button.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick();
				}
				// cancel runs after the listener, so the dialog closes whether or not a listener
				// is set, and any OnCancelListener on the Dialog fires too.
				cancel();
			} // on click
		});

	}

	public void setOnButtonListener(OnButtonListener listener) {
		this.listener = listener;
	}

	/**
	 * Callback for the single button, run before the dialog cancels itself.
	 */
	public interface OnButtonListener {
		public abstract void onClick();
	}//inner class

}
