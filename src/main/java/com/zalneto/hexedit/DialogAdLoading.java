/*
 * A title-less loading dialog that shows the dialog_ad_loading layout and tints its spinner to
 * match HexStaticVals.theme. Touches outside the dialog do not close it.
 */
package com.zalneto.hexedit;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Window;
import android.widget.ProgressBar;

public class DialogAdLoading extends Dialog {

	private Context context;

	public DialogAdLoading(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to come before setContentView, because a window feature cannot
		// be requested once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.dialog_ad_loading);

		// color setup depending on the theme
		switch (HexStaticVals.theme) {
		// Theme 0 tints the spinner dark grey and theme 1 light grey; any other value keeps the
		// drawable's own colour. SRC_IN keeps the spinner's shape and replaces only its colour.
		case (0):
			((ProgressBar) findViewById(R.id.progress1))
					.getIndeterminateDrawable().setColorFilter(
							Color.rgb(50, 50, 50), PorterDuff.Mode.SRC_IN);
			break;
		case (1):
			((ProgressBar) findViewById(R.id.progress1))
					.getIndeterminateDrawable().setColorFilter(
							Color.rgb(186, 186, 186), PorterDuff.Mode.SRC_IN);
			break;
		}
	}

}
