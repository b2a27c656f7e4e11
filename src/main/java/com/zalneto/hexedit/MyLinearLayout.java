/*
 * A LinearLayout that decides on every measure whether the soft keyboard is shown and tells its
 * listener. Its context must be an Activity, and the listener must be set before the first layout.
 */
package com.zalneto.hexedit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.widget.LinearLayout;

public class MyLinearLayout extends LinearLayout {

	public MyLinearLayout(Context context) {
		super(context);
	}
	
	public interface softKbdListener {
		void onKbdShow();
		void onKbdHide();
	}
		
	private softKbdListener listener;
	
	public void setKbdListener(softKbdListener l) {
		listener = l;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Rect rect = new Rect();
		
		Activity a = (Activity) getContext();
		a.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		int y_display = a.getWindowManager().getDefaultDisplay().getHeight();
		int y_window = rect.top;
		// A gap of more than 100 px counts as a keyboard: 1920-60-1200 = 660 reports shown, while
		// 1920-60-1800 = 60 reports hidden.
		if(y_display-y_window-MeasureSpec.getSize(heightMeasureSpec) > 100) {
			listener.onKbdShow();
		}
		else {
			listener.onKbdHide();
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
