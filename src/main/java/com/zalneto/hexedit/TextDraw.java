/*
 * ImageView that draws a grid of view_w_col by view_h_col text cells. configure, called from the
 * constructor, computes a cell rectangle and a gap rectangle to its right for each cell, filled
 * row by row. paint copies the text and colour arrays and requests a redraw from any thread;
 * onDraw fills the background by theme and draws every cell's background, gap colour and centred
 * text. paint must be called before the first draw, with arrays of at least view_w_col*view_h_col
 * entries. is_selected maps a touch point back to a cell index.
 */
package com.zalneto.hexedit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.ImageView;

public class TextDraw extends ImageView {


    private Context context;
    private String[] txt;
    private int[] txt_color;
    private int[] bkg_color;
    private int[] bkg_ch_color;
    private int text_size,dp_x,dp_y,margin_left,margin_top,view_w_col,view_h_col;
    private Rect[] hexView;
    private Rect[] hexChangeView;


    /**
     * Clones the arrays so the caller can reuse its own; postInvalidate allows calling this off
     * the UI thread.
     */
    public void paint(String[] txt, int[] txt_color, int[] bkg_color, int[] bkg_ch_color) {
        this.txt = txt.clone();
        this.txt_color = txt_color.clone();
        this.bkg_color = bkg_color.clone();
        this.bkg_ch_color = bkg_ch_color.clone();
        postInvalidate();
    }

    /**
     * Tests only cell rectangles, so a point in a gap or margin gives -1; Rect.contains includes
     * left and top but excludes right and bottom.
     */
    public int is_selected(int event_x, int event_y) {
        for(int i=0;i<view_w_col*view_h_col;i++) {
            if(hexView[i].contains(event_x, event_y)) {
                return i;
            }
        }
        return -1;
    }


    public TextDraw(Context context, int text_size, int dp_x, int dp_y, int margin_left, int margin_top, int view_w_col, int view_h_col) {
        super(context);

        this.context=context;
        this.text_size=text_size;
        this.dp_x=dp_x;
        this.dp_y=dp_y;
        this.margin_left=margin_left;
        this.margin_top=margin_top;
        this.view_w_col=view_w_col;
        this.view_h_col=view_h_col;

        configure();
    }

    /**
     * With margin_left 5, dp_x 30 and two columns, a row holds cell [5,35), gap [35,40), cell
     * [40,70) and an empty gap [70,70).
     */
    private void configure() {
        hexView = new Rect[view_w_col*view_h_col];
        hexChangeView = new Rect[view_w_col*view_h_col];

        int start_x = margin_left;
        int start_y = margin_top;

        int e = 0;
        for (int i = 0; i < view_h_col; i++) {
            int gx = margin_left;
            for (int j = 0; j < view_w_col; j++) {
                hexView[e] = new Rect();
                hexChangeView[e] = new Rect();

                hexView[e].left=gx;
                hexView[e].right=dp_x+gx;
                hexView[e].top=start_y;
                hexView[e].bottom=dp_y+start_y;

                gx += dp_x;
                // Gap after the cell; the last cell of a row gets an empty one
                hexChangeView[e].left = gx;
                hexChangeView[e].top = start_y;
                hexChangeView[e].bottom = dp_y+start_y;
                if ((e + 1) % view_w_col == 0) {
                    hexChangeView[e].right = gx;
                } else {
                    hexChangeView[e].right = margin_left + gx;
                    gx = (gx + margin_left);
                }

                e++;
            }
            // Rows step by dp_y plus margin_top, so the first row starts at margin_top.
            start_y += margin_top + dp_y;
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();

        paint.setStyle(Paint.Style.FILL);

        switch (HexStaticVals.theme) {
            case 0:
                paint.setColor(0xffffffff);
                break;
            case 1:
                paint.setColor(0xff303030);
                break;
        }
        canvas.drawPaint(paint);

        switch (HexStaticVals.theme) {
            case 0:
                paint.setColor(0xff000000);
                break;
            case 1:
                paint.setColor(0xffbababa);
                break;
        }
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1);
        // text_size is in dp and converted to pixels for the screen density.
        int pix_t_size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, text_size, getResources().getDisplayMetrics());
        paint.setTextSize(pix_t_size);
        paint.setTypeface(Typeface.MONOSPACE);

        Rect bounds = new Rect();
        // Bounds come from txt[0] only and centre every cell, which works while all texts have
        // that length in the monospace font.
        paint.getTextBounds(txt[0], 0, txt[0].length(), bounds);

        for(int i=0;i<view_w_col*view_h_col;i++) {

            paint.setColor(bkg_color[i]);
            canvas.drawRect(hexView[i], paint);

            paint.setColor(bkg_ch_color[i]);
            canvas.drawRect(hexChangeView[i], paint);

            paint.setColor(txt_color[i]);
            // The left edge is half a text width before the cell centre and the baseline half a
            // text height below it.
            canvas.drawText(txt[i], hexView[i].centerX() - bounds.width() / 2, hexView[i].centerY() + bounds.height() / 2, paint);

        }
    }

}
