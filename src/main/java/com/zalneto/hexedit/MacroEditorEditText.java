package com.zalneto.hexedit;

import android.content.Context;
import android.widget.EditText;
import android.util.AttributeSet;

public class MacroEditorEditText extends EditText {
    public interface OnScrollListener {
    	public void onScroll(int firstLine, int visibleLines);
    	public void onScroll(int x0, int y0, int x1, int y1);
    }
    private OnScrollListener listener;
    /**
     * These hold the largest measured width and height seen so far. They only grow, so a smaller
     * later measure never lowers the reported visible line count.
     */
    private int now_height, now_width;
    private int oldScrollY = 0;
    boolean configured = false;

    private Context context;

    public MacroEditorEditText(Context context) {
        super(context);
        this.context = context;
    }
    public MacroEditorEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public void onMeasure(int widthMeasure, int heightMeasure) {
    	now_width = Math.max(now_width, MeasureSpec.getSize(widthMeasure));
    	now_height = Math.max(now_height, MeasureSpec.getSize(heightMeasure));
    	// A spec of 0 is UNSPECIFIED with size 0, so only a measure with real sizes triggers the
    	// setup and the reset below.
    	if(widthMeasure != 0 && heightMeasure != 0) {
    		if(!configured) {
    			if(listener != null)
					listener.onScroll(0, (now_height)/getLineHeight());
				
    			configured = true;
    		}

    		// -1000 lies far below any normal scroll offset, so the next scroll change normally
    		// passes the two-line check and reports.
    		oldScrollY = -1000;
    	}
    	    	
    	super.onMeasure(widthMeasure, heightMeasure);
    }
    @Override
    protected void onScrollChanged(int horiz, int vert, int oldHoriz, int oldVert) {
    	super.onScrollChanged(horiz, vert, oldHoriz, oldVert);
    	if(listener != null) {
			int line_h = getLineHeight();
			if (Math.abs(oldScrollY - vert) > line_h * 2) {
				listener.onScroll(horiz, vert, oldHoriz, oldVert);
				listener.onScroll(vert / line_h, (now_height) / line_h);
				oldScrollY = vert;
			}
    	}
    }
    
    public void setOnScrollListener(OnScrollListener lis) {
    	listener = lis;
    }
}
