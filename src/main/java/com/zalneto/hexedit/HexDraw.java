/*
 * Lays out and draws a hex-dump screen as a custom Android View: an address column, a grid of hex
 * cells with gaps, a text column, vertical separators, a slider and a label. When the measured
 * size changes, configure() reads layout settings from the "settings" SharedPreferences and calls
 * configure_viewer to work out cell size, column and row counts and margins. The configure_*
 * helpers then turn those numbers into Rect arrays. paint() supplies the strings and colours for
 * each cell, and onDraw renders them only after both configure and paint() have run.
 * configure_font_size and configure_first_launch run configure_viewer in check mode to choose and
 * store cell sizes that fit.
 */
package com.zalneto.hexedit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;

public class HexDraw extends View {
	/**
	 * Set true once the layout fields and rectangles are built; onDraw draws nothing while it is
	 * false, and configure_viewer reads it when CHANGE_MARGINS is set.
	 */
	public boolean CONFIGURED = false;
	/**
	 * When true and the view is already configured, configure_viewer keeps the current margin_top
	 * instead of spreading the vertical leftover again.
	 */
	public boolean CHANGE_MARGINS = false;
	
	/* SETTINGS VARS */
	private int device = 0;
	private int group;
	/* ----------------- */
	private int dp_x, dp_y, addr_len;
	/**
	 * Hex cells per row and rows on screen; the per-cell arrays are sized view_w_col*view_h_col.
	 */
	private int view_w_col, view_h_col;
	private int text_size, margin_left, margin_top;
	private int addrs_width, hex_width, ascii_width;
	private int hex_txt_px, addr_txt_px, txt_height;
	
	/**
	 * Bytes per text-column character, taken from Encoding.encoding_bytes; view_w_col /
	 * encode_bytes gives the characters per text line.
	 */
	private int encode_bytes;
	private int mode_dec_hex;
	private int now_width, now_height;
	private SharedPreferences mSettings;
	private Paint paint;
	private int std_color, slider_width, slider_height;
	private boolean slider_show = false;
	/**
	 * Largest top the slider can take: now_height - slider_height.
	 */
	private int slider_pos = 0, slider_max;
	private boolean label_show = false;
	private int label_color;
	private String label_text = "";
	private int label_text_size;
	
	/* Arrays */
	private String[] addr_txt, hex_txt, ascii_txt;
	/**
	 * Per-cell colours indexed row*view_w_col + col; a value equal to std_color means no
	 * background is filled.
	 */
	private int[] ascii_bkg_color, hex_txt_color, hex_bkg_color, hex_bkg_ch_color;
	/**
	 * hexChangeView holds the gap to the right of each hex cell, and asciiChangeView holds one
	 * rect per text character.
	 */
	private Rect[] addrView, hexView, hexChangeView, asciiView, asciiChangeView, separators;
	private boolean arrays_received = false;
	/* Arrays */
	private Rect slider, label;
	private Context context;
	
	private OnConfigureListener listener;
	
	public HexDraw(Context context) {
		super(context);
		
		this.context = context;
		mSettings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		configure_painter();
	    setFocusableInTouchMode(true);
	    
	}
	
	/**
	 * Clones each array, so later changes by the caller do not alter what is drawn. slider is only
	 * created in configure_slider, so this must run after a successful configure. The hex arrays
	 * need view_w_col*view_h_col entries and addr_txt and ascii_txt need view_h_col.
	 */
	public void paint(String[] addr_txt, String[] hex_txt, String[] ascii_txt, int[] ascii_bkg_color,
			int[] hex_txt_color, int[] hex_bkg_color, int[] hex_bkg_ch_color, boolean slider_show, int slider_pos,
			boolean label_show, String label_text, int label_color) {
		
		arrays_received = true;
		this.addr_txt = addr_txt.clone();
		this.ascii_txt = ascii_txt.clone();
		this.ascii_bkg_color = ascii_bkg_color.clone();
		this.hex_txt = hex_txt.clone();
		this.hex_txt_color = hex_txt_color.clone();
		this.hex_bkg_color = hex_bkg_color.clone();
		this.hex_bkg_ch_color = hex_bkg_ch_color.clone();
		
		this.slider_show = slider_show;
		this.slider_pos = slider_pos;
		slider.top = slider_pos;
		slider.bottom = slider_pos + slider_height;
		
		this.label_show = label_show;
		this.label_color = label_color;
		this.label_text = label_text;
		
		invalidate();
	}
	
	/**
	 * Returns the index of the hex cell that contains the point, or -1. The x range check rejects
	 * touches in the address or text columns before the cells are scanned.
	 */
	public long is_selected(int x, int y) {
		if (x >= addrs_width && x <= (addrs_width + hex_width)) {
			for (int i = 0; i < (view_w_col * view_h_col) ; i++)
				if (hexView[i].contains(x, y))
					return i;
		}  else {
			return -1;
		}
		return -1;
	}
	
	/**
	 * Returns how far below the slider top the touch landed, so a drag can keep its grab offset;
	 * -1 when the slider is hidden or missed.
	 */
	public int in_slider(int x, int y) {
		if (slider_show && slider.contains(x, y))
			return y - slider.top;
		return -1;
	}
	
	/**
	 * Size depends on the device setting; any other device value leaves a zero-sized rect, centred
	 * horizontally at the top edge.
	 */
	private void configure_label() {
		int label_width = 0, label_height = 0;
		switch (device) {
		case HexStaticVals.DEV_PHONE:
			label_width = dp_to_px(80);
			label_height = dp_to_px(20);
			break;
		case HexStaticVals.DEV_TABLE:
			label_width = dp_to_px(110);
			label_height = dp_to_px(30);
			break;
		default:
			break;
		}
		
		label = new Rect();
		
		label.top = 0;
		label.bottom = label_height;
		label.left = (now_width - label_width) / 2;
		label.right = label.left + label_width;
		
	}
	
	/**
	 * Pins the slider to the right edge, starting at the top; unknown device values keep the
	 * previous slider size.
	 */
	private void configure_slider() {
		switch (device) {
		case HexStaticVals.DEV_PHONE:
			slider_width = dp_to_px(30);
			slider_height = dp_to_px(45);
			break;
		case HexStaticVals.DEV_TABLE:
			slider_width = dp_to_px(45);
			slider_height = dp_to_px(65);
			break;
		default:
			break;
		}
		slider = new Rect();
		
		slider.top = 0;
		slider.bottom = slider_height;
		slider.right = now_width;
		slider.left = now_width - slider_width;
		
		slider_max = now_height - slider_height;
	}
	
	
	/**
	 * Builds 1-dp vertical lines, one before every group of group columns plus one after the last.
	 * For example, with view_w_col 8 and group 4, i takes 0, 4 and 8, giving 3 lines. With group
	 * 1, only the first and last positions get a line.
	 */
	private void configure_separators() {
		int of = 0, px = Utils.dp_to_px(context, 1), xcoord = 0;
		int ahex = 0, border = Utils.get_display_height(context);
		ahex = view_w_col/group + 1;
		if (group == 1) ahex = 2;
		separators = new Rect[ahex];
		
		xcoord = addrs_width;
		// Centres the line in the left margin that comes before the first cell.
		xcoord += (this.margin_left - px)/2;
		of = 0;

		for (int i = 0; i <= view_w_col; i+=group) {
			if ((group == 1 && (i == 0 || i == view_w_col)) || group != 1) {
				separators[of] = new Rect();
				separators[of].top = 0;
				// Uses the full display height, so the line spans the view whatever its measured
				// height.
				separators[of].bottom = border;
				separators[of].left = xcoord;
				separators[of].right = xcoord + px;
				of++;
			}
			xcoord += group*(this.dp_x + this.margin_left);
		}
	}
	
	/**
	 * std_color, chosen by theme, serves both as the text colour and as the marker for "no
	 * background" in the colour arrays. The widths measured here (addr_len*2 'O's, and two or
	 * three 'O's for one cell) are used by onDraw to centre text.
	 */
	private void configure_painter() {
		// Устанавливаем цвет кисти
	    paint = new Paint();
	    paint.setStyle(Paint.Style.FILL);
	    switch (HexStaticVals.theme) {
	    case 0:
	    	std_color = Color.BLACK;
	    	break;
	    case 1:
	    	std_color = 0xFFBABABA;
	    	break;
	    }
	    
	    paint.setAntiAlias(true);
	    paint.setStrokeWidth(1);
	    
	    // text_size is in dp, so it is converted to pixels for the paint.
	    int pix_t_size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, text_size, getResources().getDisplayMetrics());
	    paint.setTextSize(pix_t_size);
	    paint.setTypeface(Typeface.MONOSPACE);
	    
	    Rect tmprect = new Rect();
	    String addr = "";
	    for (int i = 0; i < addr_len * 2; i++)
	    	addr += "O";
	    
	    paint.getTextBounds(addr, 0, addr.length(), tmprect);
	    addr_txt_px = tmprect.width();
	    
	    // пробуем считать размер одного символа в мелких шрифтах //
	    if (mode_dec_hex == 0)
	    	addr = "OO";
	    else
	    	addr = "OOO";
	    
	    paint.getTextBounds(addr, 0, addr.length(), tmprect);
	    hex_txt_px = tmprect.width();
	    txt_height = tmprect.height();
	}
	
	/**
	 * Builds one rect per text line, plus one rect per character, each the width of a monospace
	 * 'O', so per-character highlights line up with the glyphs. For example, view_w_col 8 and
	 * encode_bytes 2 give 4 character rects per row.
	 */
	private void configure_ascii() {
		asciiView = new Rect[view_h_col];
		asciiChangeView = new Rect[view_w_col*view_h_col / encode_bytes];
			
		int ox = this.addrs_width + this.hex_width, oy = this.margin_top;
		int of = 0, _dx = this.ascii_width;
		
		int sim_width = (int)paint.measureText("O", 0, 1);
		for (int k = 0; k < view_h_col; k++) {
			ox = this.addrs_width + this.hex_width;
			
			asciiView[k] = new Rect();
			asciiView[k].left = ox;
			asciiView[k].right = ox + _dx;
			asciiView[k].top = oy;
			asciiView[k].bottom = oy + this.dp_y;
			
			for (int j = 0; j < view_w_col / encode_bytes; j++) {
				asciiChangeView[of] = new Rect();
				asciiChangeView[of].left = ox;
				asciiChangeView[of].right = ox + sim_width;
				asciiChangeView[of].top = oy;
				asciiChangeView[of].bottom = oy + this.dp_y;
				ox += sim_width;
				of++;
			}
			oy += this.dp_y + this.margin_top;
		}
	}
	
	private void configure_addrs() {
		addrView = new Rect[view_h_col];
		
		// Shifts the left edge so the address text, which is addr_txt_px wide, ends roughly level
		// with where cell text is inset.
		int ox = this.addrs_width - this.addr_txt_px - (this.dp_x - this.hex_txt_px)/2;
		int oy = this.margin_top;
		
		for (int k = 0; k < view_h_col; k++) {
			addrView[k] = new Rect();
			
			addrView[k].left = ox;
			addrView[k].right = this.addrs_width;
			addrView[k].top = oy;
			addrView[k].bottom = oy + this.dp_y;
			
			oy += this.dp_y + this.margin_top;
		}
	}
	
	/**
	 * Lays each row out left to right as a cell dp_x wide followed by a margin_left gap. Rows are
	 * spaced dp_y + margin_top apart.
	 */
	private void configure_hex() {
		hexView = new Rect[view_w_col*view_h_col];
		hexChangeView = new Rect[view_w_col*view_h_col];
		
		int ox = this.margin_left + this.addrs_width, oy = this.margin_top;
		int of = 0;
		
		for (int k = 0; k < view_h_col; k++) {
			ox = this.margin_left + this.addrs_width;
			
			for (int j = 0; j < view_w_col; j++) {
				hexView[of] = new Rect();
				hexChangeView[of] = new Rect();
				
				hexView[of].left = ox;
				hexView[of].right = ox + this.dp_x;
				hexView[of].top = oy;
				hexView[of].bottom = oy + this.dp_y;
				
				ox += this.dp_x;
				hexChangeView[of].left = ox;
				hexChangeView[of].top = oy;
				hexChangeView[of].bottom = oy + this.dp_y;
				
				// The last column of a row gets a zero-width gap rect, so no gap colour spills
				// into the text column.
				if ((of+1) % view_w_col == 0) {
					hexChangeView[of].right = ox;
				} else {
					hexChangeView[of].right = ox + this.margin_left;
					ox += this.margin_left;
				}
				
				of++;
			}
			oy += this.margin_top + this.dp_y;
		}
	}
	
	/**
	 * Computes cell size, columns, rows and margins for the given pixel area. When check is false
	 * it stores the results and returns 0. When check is true it stores nothing and returns 1, 0
	 * or -1 as the column count is above, equal to or below view_w_col_prov. It returns -1 if no
	 * row or column fits.
	 */
	public int configure_viewer(boolean check, boolean display_addrs, boolean display_text, int v_cell,
			int v_font_style, int v_maxinrow, int v_mode_dec_hex, int v_group, int v_addr_len, int v_encode, 
			int x_pix, int y_pix, int view_w_col_prov) {
		int MAX_IN_ROW = 0;
		int dp_x = 0, dp_y = 0, addr_len = 0, bytes = 2;
		int group = v_group;
		encode_bytes = Encoding.encoding_bytes;
		
		// A cell setting of 0 gives text_size 12 dp.
		int text_size = v_cell + 12;
		
		// Index 0 to 4 maps to 64, 32, 16, 8 or 4 columns; any other value leaves the cap at 0.
		switch (v_maxinrow) {
		case 0:
			MAX_IN_ROW = 64;
			break;
		case 1:
			MAX_IN_ROW = 32;
			break;
		case 2:
			MAX_IN_ROW = 16;
			break;
		case 3:
			MAX_IN_ROW = 8;
			break;
		case 4:
			MAX_IN_ROW = 4;
			break;
		}
		
		// Mode 0 sizes cells for two characters and modes 1 and 2 for three. A quarter is added as
		// padding; for example, a measured 40 px becomes 50 px.
		if (v_mode_dec_hex == 0) {
			bytes = 2;
			dp_x = text_length(2, text_size);
			dp_x += dp_x/4;
			dp_y = dp_x;
		} else if (v_mode_dec_hex == 1 || v_mode_dec_hex == 2) {
			bytes = 3;
			dp_x = text_length(3, text_size);
			dp_x += dp_x/4;
			dp_y = dp_to_px(text_size + 10);
		}
		
		int addrs_width = 0, hex_width = 0, ascii_width = 0;
		
		// Setting 0 means 4 and 1 means 8, and the measured width covers twice that many
		// characters.
		if (display_addrs) {
			int addrs = 0;
			switch (v_addr_len) {
			case 0:
				addrs = 4;
				break;
			case 1:
				addrs = 8;
			}
			addr_len = addrs;
			addrs_width = text_length(addr_len * 2, text_size);
		}
		
		// First guess: a quarter of the width left after addresses goes to the text column.
		if (display_text) ascii_width =  (x_pix - addrs_width) / 2 / 2;
		int view_w_col = 0;
		
		// Iterates until the text column matches the column count. Each pass sizes the text width
		// from the previous count and gives the rest to hex cells. It drops a column when the text
		// does not fit and stops at the MAX_IN_ROW cap. It repeats while more than two cells'
		// width is still unused.
		do {
			if (view_w_col != 0 && display_text)
				ascii_width = text_length(view_w_col / encode_bytes, text_size);
			hex_width = x_pix - ascii_width - addrs_width;
			view_w_col = hex_width / dp_x;
			
			if (ascii_width < text_length(view_w_col / encode_bytes, text_size) && display_text)
				view_w_col--;
			else if (MAX_IN_ROW < view_w_col) {
				view_w_col = MAX_IN_ROW;
				break;
			}
			if ((x_pix - (view_w_col * dp_x + text_length(view_w_col / encode_bytes, text_size) + addrs_width)) > 2 *dp_x)
				continue;
			else
				break;

		}while(true);
		
		if (MAX_IN_ROW < view_w_col)
			view_w_col = MAX_IN_ROW;
		
		
		// If the leftover is smaller than one cell's padding, the last column is dropped so the
		// gaps have room.
		int i = hex_width - view_w_col * dp_x;
		if (i < dp_x - text_length(bytes, text_size))
			view_w_col--;
		
		// Rounds down to a multiple of group; for example, 14 columns with group 4 become 12.
		while (true) {
			if (view_w_col % group == 0) break;
			view_w_col--;
		}
		
		
		if (view_w_col % encode_bytes != 0)
			view_w_col--;
		
		int view_h_col = 0;
		int top_ost = y_pix, top_margin = 0;
		// top_margin is still 0 here, so rows = y_pix / dp_y.
		view_h_col = y_pix / (dp_y + top_margin);
		boolean error = false;
		if (view_h_col == 0 || view_w_col == 0) error = true;
		if (!error) {
			// Spreads the vertical leftover as a top margin when there is more than 1 px per row.
			// For example, 1000 px with dp_y 60 gives 16 rows and 40 px left over, so the margin
			// is 2 px.
			if (top_ost - dp_y * view_h_col > view_h_col)
				top_margin = (top_ost - dp_y * view_h_col) / view_h_col;
			
			if (CHANGE_MARGINS) {
				if (!CONFIGURED) {
					if (top_ost - dp_y * view_h_col > view_h_col)
						top_margin = (top_ost - dp_y * view_h_col) / view_h_col;
				} else {
					top_margin = margin_top;
				}
			}
			
			int hex_width_ost = 0;
			hex_width = dp_x * view_w_col;
			
			if (display_text) ascii_width = text_length(view_w_col / encode_bytes, text_size);
			
			// The remainder i is moved to the text column so that the hex leftover, minus one
			// cell's padding, splits evenly over the view_w_col + 1 gaps that become margin_left.
			hex_width_ost = x_pix - addrs_width - hex_width - ascii_width;
			i = (hex_width_ost - (dp_x - text_length(bytes, text_size))) % (view_w_col + 1);
			hex_width_ost -= i;
			ascii_width += i;
			hex_width += hex_width_ost;
			int margin_left = 0;
			if(hex_width_ost - (dp_x - text_length(bytes, text_size)) >= view_w_col + 1)
				margin_left = (hex_width_ost - (dp_x - text_length(bytes, text_size))) / (view_w_col + 1);

			
			if (!check) {
				this.text_size = text_size;
				this.margin_left = margin_left;
				this.margin_top = top_margin;
				
				this.dp_x = dp_x;
				this.dp_y = dp_y;
				this.addr_len = addr_len;
				this.addrs_width = addrs_width;
				this.ascii_width = ascii_width;
				this.hex_width = hex_width;
				this.view_w_col = view_w_col;
				this.view_h_col = view_h_col;
				this.group = group;
				
				
				this.display_addrs = display_addrs;
				this.display_text = display_text;
				
				CONFIGURED = true;
			} else {
				if (view_w_col == view_w_col_prov)
					return 0;
				else if (view_w_col > view_w_col_prov)
					return 1;
				else if (view_w_col < view_w_col_prov)
					return -1;
			}
			
			return 0;			
		}
		
		return -1;
	}
	
	/**
	 * Counts down from cell size 10 until check mode reports at least max_in_row columns, using
	 * group 4 and two-digit hex cells. It returns -1 if even size 0 does not fit.
	 */
	public int configure_font_size(int xx_pix, int yy_pix, int addr_len, int max_in_row) {
		int cell_size = 10;
		
		while (true) {
			if (cell_size < 0) break;
			if (configure_viewer(true, true, true, cell_size, 0, 0, 0, 4, addr_len, 0, xx_pix, yy_pix, max_in_row) == -1)
				cell_size--;
			else
				break;
		}
		return cell_size;
	}
	
	private boolean display_addrs;
	private boolean display_text;
	
	/**
	 * xx_pix is the narrow side and yy_pix the long one. Long addresses are chosen only if size 0
	 * fits 8 columns in portrait and 16 in landscape. The maxinrow indexes stored here, 3 and 2,
	 * map to those same 8 and 16.
	 */
	public void configure_first_launch(int x_pix, int y_pix) {
		int xx_pix = Math.min(x_pix, y_pix), yy_pix = Math.max(x_pix, y_pix);
		int cell_size_v = 0;
		int cell_size_h = 0;
		int addr_len = 0;

		if (configure_viewer(true, true, true, 0, 0, 0, 0, 4, 1, 0, xx_pix, yy_pix, 8) >= 0 && 
				configure_viewer(true, true, true, 0, 0, 0, 0, 4, 1, 0, yy_pix, xx_pix, 16) >= 0) {
			addr_len = 1;
		}

		cell_size_v = configure_font_size(xx_pix, yy_pix, addr_len, 8);
		cell_size_h = configure_font_size(yy_pix, xx_pix, addr_len, 16);
		
		SharedPreferences.Editor editor = mSettings.edit();
    	
    	editor.putInt("group", 4);
    	editor.putInt("cell_size_v", cell_size_v);
    	editor.putInt("cell_size_h", cell_size_h);
    	editor.putInt("maxinrow_v", 3);
    	editor.putInt("maxinrow_h", 2);
    	editor.putInt("addr_len", addr_len);
    	
    	editor.apply();
	}
	
	/**
	 * Orientation comes from the measured size. On the first run in each orientation, a cell size
	 * is fitted to the display and stored with a configured flag. After that, the stored settings
	 * drive configure_viewer and the rectangles are rebuilt.
	 */
	public void configure() {
		boolean ORIENTATION_LAND = now_width > now_height ? true : false;
		if ((ORIENTATION_LAND && !mSettings.contains("configured_h")) ||
				(!ORIENTATION_LAND && !mSettings.contains("configured_v"))) {
			int xx_pix = 0, yy_pix = 0, max_in_row = 8;
			
			if (ORIENTATION_LAND) max_in_row = 16;
			xx_pix = Utils.get_display_width(context);
			yy_pix = Utils.get_display_height(context);
			
			int addr_len = mSettings.getInt("addr_len", 0), cell_size = configure_font_size(xx_pix, yy_pix, addr_len, max_in_row);
			SharedPreferences.Editor editor = mSettings.edit();
			
			if (ORIENTATION_LAND) {
				editor.putInt("cell_size_h", cell_size);
				editor.putBoolean("configured_h", true);
			} else {
				editor.putInt("cell_size_v", cell_size);
				editor.putBoolean("configured_v", true);
			}
			editor.apply();
		}
		
		device = mSettings.getInt("device", 0);
		boolean display_addrs = mSettings.getBoolean("display_addrs", true);
		boolean display_text = mSettings.getBoolean("display_text", true);
		
		int cell_v = mSettings.getInt("cell_size_v", 0);
		int cell_h = mSettings.getInt("cell_size_h", 0);
		int font_style = mSettings.getInt("font_style", 0);
		int maxinrow_v = mSettings.getInt("maxinrow_v", 0);
		int maxinrow_h = mSettings.getInt("maxinrow_h", 0);
		mode_dec_hex = mSettings.getInt("view_dec_hex", 0);
		group = mSettings.getInt("group", 1);
		addr_len = mSettings.getInt("addr_len", 0);
		
		int encode = 0, x_pix = now_width, y_pix = now_height;
		
		try {
		if (x_pix < y_pix) {
			configure_viewer(false, display_addrs, display_text, cell_v, font_style, maxinrow_v, mode_dec_hex, group, addr_len, encode, x_pix, y_pix, 0);
		} else {
			configure_viewer(false, display_addrs, display_text, cell_h, font_style, maxinrow_h, mode_dec_hex, group, addr_len, encode, x_pix, y_pix, 0);
		}
	} catch (Exception e) {
		CONFIGURED = false;
		return;
	}
	
		// Rectangles are built and the listener is notified only when at least one column fits.
		if (view_w_col != 0) {
			configure_painter();
			if (display_addrs) configure_addrs();
			configure_hex();
			if (display_text) configure_ascii();
			configure_separators();
			configure_slider();
			configure_label();
			
			CONFIGURED = true;
			if (listener != null)
				listener.onConfigure();
		} else {
			CONFIGURED = false;
		}
			
		
	}
	
	public int get_cell_width() {
		return this.dp_x;
	}
	
	public int get_cell_height() {
		return this.dp_y;
	}
	
	public int get_width() {
		return now_width;
	}
	
	public int get_height() {
		return now_height;
	}
	
	public int get_w_col() {
		return view_w_col;
	}
	
	public int get_h_col() {
		return view_h_col;
	}
	
	public int get_slider_max() {
		return this.slider_max;
	}
	
	public int get_addr_len() {
		return addr_len;
	}
	
	public int get_slider_pos() {
		return this.slider_pos;
	}
	
	@Override
	public void onDetachedFromWindow() {
		if (listener != null)
			listener.onDestroy();
	    super.onDetachedFromWindow();
	}
	
	@Override
	public void onMeasure(int wMeasureSpec, int hMeasureSpec) {
		int nc_width = MeasureSpec.getSize(wMeasureSpec);
	    int nc_height = MeasureSpec.getSize(hMeasureSpec);
	    
	    // Reconfigures only on a real size change with both sides non-zero, so repeated measure
	    // passes do not rebuild the layout.
	    if (nc_width!= now_width || nc_height != now_height) {
	    	now_height = nc_height;
	    	now_width = nc_width;
	    	if (nc_height != 0 && nc_width != 0) {
	    		configure();
	    		invalidate();
	    	}
	    }
	    
	    now_height = nc_height;
    	now_width = nc_width;
	    
	    super.onMeasure(wMeasureSpec, hMeasureSpec);
	}
	
	/**
	 * Draws cell backgrounds, hex text, addresses, text highlights and lines, then separators,
	 * slider and label. The separators and slider reuse std_color, which is the paint colour left
	 * by the earlier steps.
	 */
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (CONFIGURED) {
			if (arrays_received) {
				int len, ox;
				
				for (int i = 0; i < view_w_col * view_h_col; i++) {
					if (hex_bkg_color[i] != std_color) {
						paint.setColor(hex_bkg_color[i]);
						canvas.drawRect(hexView[i], paint);
					}
					
					if (hex_bkg_ch_color[i] != std_color) {
						paint.setColor(hex_bkg_ch_color[i]);
						canvas.drawRect(hexChangeView[i], paint);
					}
					
					paint.setColor(hex_txt_color[i]);
					canvas.drawText(hex_txt[i], hexView[i].centerX() - hex_txt_px/2, hexView[i].centerY() + txt_height/2, paint);
				}
				
				paint.setColor(std_color);
				if (display_addrs)
					for (int i = 0; i < view_h_col ; i++)
						canvas.drawText(addr_txt[i], addrView[i].left, addrView[i].centerY() + txt_height/2, paint);
				
				if (display_text) {
					for (int i = 0; i < view_h_col ; i++) {
						ox = asciiView[i].left;
						len = ascii_txt[i].length();
						
						for (int j = 0; j < len; j++) {
							// Assumes every text line has the same length, so row i starts at
							// i*len in the per-character arrays.
							int following = i*len + j;
							if (ascii_bkg_color[following] != std_color) {
								paint.setColor(ascii_bkg_color[following]);
								canvas.drawRect(asciiChangeView[following], paint);
							}
						}
						
						paint.setColor(std_color);
						canvas.drawText(ascii_txt[i], asciiView[i].left, asciiView[i].centerY() + txt_height/2, paint);
					}
				}
				
				for (int i = 0; i < separators.length; i++)
					canvas.drawRect(separators[i], paint);

				if (slider_show) canvas.drawRect(slider, paint);
				if (label_show) {
					paint.setColor(label_color);
					canvas.drawRect(label, paint);
					
					Rect r = new Rect();
					paint.getTextBounds(label_text, 0, label_text.length(), r);
					
					paint.setColor(std_color);
					canvas.drawText(label_text, label.centerX() - r.width()/2, label.centerY() + txt_height/2, paint);
				}
			}
		}
	}
	
	/**
	 * Measures sim monospace 'O's at text_size, adds sim/2 + 1 as padding, then treats the total
	 * as dp. For example, sim 2 measuring 14 gives 16, which is then converted to pixels.
	 */
	private int text_length(int sim, int text_size) {
	    Paint mPaint = new Paint();
	    mPaint.setLinearText(true);
	    mPaint.setTextSize(text_size);
	    mPaint.setTypeface(Typeface.MONOSPACE);
	    String tsttxt = "";
	    
	    for (int i = 0; i < sim; i++) 
	    	tsttxt += "O";
	    
	    int ost = (int) (mPaint.measureText(tsttxt, 0, sim) + sim / 2 + 1);
	    
	    return dp_to_px(ost);
	}
	
	private int dp_to_px(int dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel instead of truncating.
		return (int) (dp * scale + 0.5f);
	}
	
	/**
	 * onConfigure fires after a successful configure, and onDestroy fires when the view is
	 * detached from its window.
	 */
	public interface OnConfigureListener {
		void onConfigure();
		void onDestroy();
	}
	
	public void setOnConfigureListener(OnConfigureListener l) {
		listener = l;
	}
}
