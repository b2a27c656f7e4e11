/*
 * A scrolling TextView that appends each string as a new line. draw_text posts the append through
 * the Activity's UI thread, so it can be called from any thread, but the context must be an
 * Activity.
 */
package com.zalneto.hexedit;

import android.app.Activity;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.widget.TextView;

public class MacroDraw extends TextView {
	private Context context;
	private TextView text;

	public MacroDraw(Context context) {
		super(context);
		this.context = context;
		text = this;
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		setVerticalScrollBarEnabled(true);
		setMovementMethod(ScrollingMovementMethod.getInstance());		
	}
	
	synchronized public void draw_text(final String s){
		((Activity)context).runOnUiThread(new Runnable(){
			@Override
			public void run() {
				text.append(s + "\n");
				postInvalidate();
			}
		});
	}
}
