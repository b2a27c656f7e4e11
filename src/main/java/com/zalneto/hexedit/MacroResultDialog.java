/*
 * A dialog that shows a given view, such as macro output, centered at 29/30 of the display width
 * and 4/5 of its height. Cancelling or dismissing it calls the OnStopListener, which must be set
 * before the dialog is shown.
 */
package com.zalneto.hexedit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class MacroResultDialog extends Dialog {
	
	private Context context;
	private View d;
	
	public MacroResultDialog(Context context, View d) {
		super(context);
		this.context = context;
		this.d = d;
	}
	
	@Override
    public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow();
		// Requested before setContentView, because features cannot be added once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(false);
		setContentView(d);
		Window dialogwindow = getWindow();
		Display display = ((WindowManager)((Activity)context).getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth(); int height = display.getHeight();
		// For example, a 1080x1920 display gives a 1044x1536 window.
		dialogwindow.setLayout(width*29/30, height*4/5);
		dialogwindow.setGravity(Gravity.CENTER);
		
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				listener.onStop();
			}
		});
		// Cancelling also dismisses, so one cancel can call onStop twice.
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				listener.onStop();
			}
		});
	}
	
	public interface OnStopListener {
		public void onStop();
	}
	private OnStopListener listener;
	
	public void setOnStopListener(OnStopListener l) {
		listener = l;
	}
	
}
