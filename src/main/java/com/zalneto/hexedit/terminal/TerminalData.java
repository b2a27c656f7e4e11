/*
 * Holds the character cells of a terminal screen and the state needed to edit it. Each row stores
 * a char plus background, foreground and effect bytes, with a main and an alternate set of these
 * grids. The lines/colors/effects fields point at whichever set is active. Rows saved from the
 * main screen go into a history list that fillViewBuffer shows above the live rows while
 * scroll_position is non-zero. setMaxTermWidth must run before any method that touches the grids,
 * since they stay null until then.
 */
package com.zalneto.hexedit.terminal;

import java.util.ArrayList;
import java.util.Arrays;

public class TerminalData {
	public boolean CONFIGURED=false;
	
	public interface SessionListener {
		void onTitleChanged();
	}
	
	public String title="";
	public SessionListener listener;
	/**
	 * Stays -1 until setMaxTermWidth runs; once set it is both the row count and the column count
	 * of every grid.
	 */
	public int max_term_width=MAX_TERM_WIDTH_DEFAULT;
	public int term_real_height=0;
	public int term_real_width=0;
	public int term_pix_height=0;
	public int term_pix_width=0;
	
	public int mouseTracking=0;
	
	private final static int MAX_TERM_WIDTH_DEFAULT=-1;
	private final static int DEFAULT_SCROLL_POS=0;
	/**
	 * Number of history rows shown above the live screen rows; 0 means the view shows only the
	 * live screen.
	 */
	private int scroll_position=DEFAULT_SCROLL_POS;
	
	private char[][] main_buffer_lines=null;
	private char[][] alt_buffer_lines=null;
	private byte[][] main_buffer_colors_foreground=null;
	private byte[][] alt_buffer_colors_foreground=null;
	private byte[][] main_buffer_colors_background=null;
	private byte[][] alt_buffer_colors_background=null;
	private byte[][] main_buffer_effects=null;
	private byte[][] alt_buffer_effects=null;
	
	/**
	 * Always aliases either the main or the alt grids; the rest of the class checks
	 * lines==main_buffer_lines to tell which screen is active.
	 */
	private char[][] lines=null;
	private byte[][] colors_foreground=null;
	private byte[][] colors_background=null;
	private byte[][] effects=null;
	
	/**
	 * After clear() on a configured instance, entry 0 is a null placeholder. scrollUp keeps
	 * scroll_position at most size-1, so fillViewBuffer always starts at index 1 or later and
	 * never reads it.
	 */
	private ArrayList<History> history=new ArrayList();
	
	private byte bkg_color=0;
	private byte fore_color=-25;
	private byte effect=0;
	
	private byte save_effect;
	
	public int cursor_pos_x=0;
	public int cursor_pos_y=0;
	public int cursor_pos_x_save=0;
	public int cursor_pos_y_save=0;
	
	private int cursor_altsave_x;
	private int cursor_altsave_y;
	
	private byte[] tabs;
	
	public int start_line=0;
	public int lines_count=0;
	public int width_cnt=0;
	
	public int margin_top=0;
	public int margin_bottom=0;
	
	public boolean insertMode=false;
	public boolean displayCursor=true;
	
	public boolean need_invalidate=true;
	
	public int getEffect() {
		// Masks the signed byte back to 0..255, so an effect set as 200 reads back as 200 rather
		// than -56.
		return effect & 0xFF;
	}
	
	public void setEffect(int effect) {
		this.effect=(byte)effect;
	}
	
	public void setBkgColor(int bkg_color) {
		this.bkg_color=(byte)bkg_color;
	}
	
	public void setForeColor(int fore_color) {
		this.fore_color=(byte)fore_color;
	}
	
	public TerminalData() {
		main_buffer_lines=alt_buffer_lines=null;
		main_buffer_colors_background=alt_buffer_colors_background=null;
		main_buffer_colors_foreground=alt_buffer_colors_foreground=null;
		main_buffer_effects=alt_buffer_effects=null;
		lines=null;
		colors_foreground=colors_background=null;
		effects=null;
		// Safe while the grids are still null, because term_real_height is 0 here and
		// clear_in_term then loops over no rows.
		clear();
	}
	
	public void clear() {
		cursor_pos_x=0;
		cursor_pos_y=0;
		margin_top=0;
		margin_bottom=term_real_height;
		start_line=0;
		// History is only reset once the buffers exist; before that the list is left as it is.
		if (max_term_width>0) {
			scroll_position=DEFAULT_SCROLL_POS;
			history.clear();
			history.add(null);
		}
		clear_in_term(0, term_real_height);
	}
	
	public void setMaxTermWidth(int max_term_width) {
		// Only the first call allocates; later calls are ignored, so the grid size cannot change
		// afterwards. Example: 80 gives 90x90 grids.
		if (this.max_term_width==MAX_TERM_WIDTH_DEFAULT) {
			this.max_term_width=max_term_width+10;
			main_buffer_lines=new char[this.max_term_width][this.max_term_width];
			alt_buffer_lines=new char[this.max_term_width][this.max_term_width];
			main_buffer_colors_background=new byte[this.max_term_width][this.max_term_width];
			alt_buffer_colors_background=new byte[this.max_term_width][this.max_term_width];
			main_buffer_colors_foreground=new byte[this.max_term_width][this.max_term_width];
			alt_buffer_colors_foreground=new byte[this.max_term_width][this.max_term_width];
			main_buffer_effects=new byte[this.max_term_width][this.max_term_width];
			alt_buffer_effects=new byte[this.max_term_width][this.max_term_width];
			tabs=new byte[this.max_term_width];
			set_default_tabs();
			lines=main_buffer_lines;
			effects=main_buffer_effects;
			colors_foreground=main_buffer_colors_foreground;
			colors_background=main_buffer_colors_background;
		}
	}
	
	public void setWindowSize() {
		if (max_term_width!=MAX_TERM_WIDTH_DEFAULT) {
			// Both dimensions are capped by max_term_width because the grids are square.
			term_real_width=Math.min(width_cnt, max_term_width);
			term_real_height=Math.min(lines_count, max_term_width);	
		} else {
			term_real_width=width_cnt;
			term_real_height=lines_count;	
		}
		margin_top=0;
		margin_bottom=term_real_height;
		// If the cursor no longer fits, rows above it go to history, the whole grid is wiped and
		// the cursor goes home. Example: cursor_pos_y 30 with a new height of 24 saves rows 0..29.
		if (cursor_pos_y>=Math.max(1, margin_bottom) || cursor_pos_x>term_real_width) {
			for (int i=0; i<cursor_pos_y; ++i) scrollSave(i);
			clear_in_term(0, max_term_width);
			cursor_pos_x=0;
			cursor_pos_y=0;
		}
	}
	
	public void scrollUp() {
		if (scroll_position<history.size()-1) {
			scroll_position++;
		}
	}
	public void scrollDown() {
		// Scrolling down stops at height-cursor_pos_y-1, the same floor scrollToBottom uses.
		// Example: height 24 and cursor row 20 keep scroll_position at 3 or more.
		if (scroll_position>0 &&  term_real_height-cursor_pos_y<scroll_position+1) {
			scroll_position--;
		}
	}
	public void scrollToBottom() {
		// Picks a position that puts the cursor row on the last view row. Example: height 24 and
		// cursor row 20 give 3, so 3 history rows plus live rows 0..20 fill the 24 view rows, and
		// getViewY returns 23. The result is clamped to 0..history.size()-1.
		scroll_position=Math.max(0, Math.min(history.size()-1, term_real_height-cursor_pos_y-1));
	}
	
	public void scrollSave(int i) {
		// The alternate screen never adds to history. A full-width copy is stored, so later edits
		// to the row do not change the saved entry.
		if (lines==main_buffer_lines) {
			history.add(new History(	Arrays.copyOfRange(lines[i], 0, lines[i].length),Arrays.copyOfRange(colors_foreground[i], 0, colors_foreground[i].length),Arrays.copyOfRange(colors_background[i], 0, colors_background[i].length),Arrays.copyOfRange(effects[i], 0, effects[i].length) ));
		}
	}
	
	/**
	 * The view arrays are passed as background then foreground, unlike the field order elsewhere.
	 * Each row copy is cut to the shorter of the view row and the grid row.
	 */
	public void fillViewBuffer(char[][] view_lines, byte[][] view_colors_background, byte[][] view_colors_foreground, byte[][] view_effects) {
		if (lines==null) return;
		if (lines==main_buffer_lines && scroll_position!=DEFAULT_SCROLL_POS) {
			int sc=0;
			// Takes the last scroll_position history entries, oldest first. Example: size 10 and
			// scroll 3 read entries 7, 8 and 9.
			int start=history.size()-scroll_position;
		for (int j=start; j<history.size(); ++j) {
			if (sc<view_lines.length) {
				history.get(j).fillLine(view_lines[sc], view_colors_background[sc], view_colors_foreground[sc], view_effects[sc]);
				sc++;
			} else j=history.size();
		}
		// Live rows from row 0 fill whatever view rows the history did not use.
		for (int j=0; sc<Math.min(view_lines.length,lines.length); j++) {
			System.arraycopy(lines[j], 0, view_lines[sc], 0, Math.min(view_lines[sc].length,lines[j].length) );
			System.arraycopy(colors_background[j], 0, view_colors_background[sc], 0, Math.min(view_lines[sc].length,colors_background[j].length) );
			System.arraycopy(colors_foreground[j], 0, view_colors_foreground[sc], 0, Math.min(view_lines[sc].length,colors_foreground[j].length) );
			System.arraycopy(effects[j], 0, view_effects[sc], 0, Math.min(view_lines[sc].length,effects[j].length) );
			sc++;
		}
		
	} else {
			for (int j=0; j<Math.min(view_lines.length,lines.length); j++) {
				System.arraycopy(lines[j], 0, view_lines[j], 0, Math.min(view_lines[j].length,lines[j].length) );
				System.arraycopy(colors_background[j], 0, view_colors_background[j], 0, Math.min(view_lines[j].length,colors_background[j].length) );
				System.arraycopy(colors_foreground[j], 0, view_colors_foreground[j], 0, Math.min(view_lines[j].length,colors_foreground[j].length) );
				System.arraycopy(effects[j], 0, view_effects[j], 0, Math.min(view_lines[j].length,effects[j].length) );
			}
		} 
	}
	
	public int getViewY() {
		int y=cursor_pos_y;
		// On the main screen the cursor sits scroll_position rows lower in the view because
		// history rows come first.
		if (lines==main_buffer_lines) y+=scroll_position+DEFAULT_SCROLL_POS;
		return y;
	}
	
	public void setMainScreenBuffer() {
		lines=main_buffer_lines;
		colors_background=main_buffer_colors_background;
		colors_foreground=main_buffer_colors_foreground;
		effects=main_buffer_effects;
		// Restores the cursor stored by setAltScreenBuffer, so the two calls are meant to be used
		// as a pair in that order.
		cursor_pos_x=cursor_altsave_x;
		cursor_pos_y=cursor_altsave_y;
	}
	
	public void setAltScreenBuffer() {
		lines=alt_buffer_lines;
		colors_background=alt_buffer_colors_background;
		colors_foreground=alt_buffer_colors_foreground;
		effects=alt_buffer_effects;
		cursor_altsave_x=cursor_pos_x;
		cursor_altsave_y=cursor_pos_y;
		cursor_pos_x=0;
		cursor_pos_y=0;
		// The alternate screen is wiped on each entry, so it never keeps content from an earlier
		// use.
		clear_in_term(0, term_real_height);
	}
	
	public void setTitle(String title) {
		this.title=title;
		if (listener!=null) listener.onTitleChanged();
	}
	
	public int getMarginTop() {
		return margin_top;
	}
	public int getMarginBottom() {
		return margin_bottom;
	}
	
	public void setCursorY(int y) {
		cursor_pos_y=Math.max(0, Math.min(y, term_real_height-1));
	}
	public int getCursorY() {
		return cursor_pos_y;
	}
	
	public void setCursorX(int x) {
		// Clamped by the grid width, not by term_real_width.
		cursor_pos_x=Math.max(0, Math.min(x, max_term_width-1));
	}
	public int getCursorX() {
		return cursor_pos_x;
	}
	
	public int getDisplayWidth() {
		return term_real_width;
	}
	public int getDisplayHeight() {
		return term_real_height;
	}
	
	public void setMargins(int top, int bottom) {
		margin_top=Math.max(top, 0);
		margin_bottom=Math.max(0, bottom);
		cursor_pos_x=0;
		// Moves the cursor to column 0 of the requested top row, using the value before clamping.
		cursor_pos_y=top;
	}
	
	public void saveCursor() {
		// Only the effect is saved along with the position; the colours are not.
		save_effect=effect;
		cursor_pos_x_save=cursor_pos_x;
		cursor_pos_y_save=cursor_pos_y;
	}
	
	public void restoreCursor() {
		effect=save_effect;
		cursor_pos_x=cursor_pos_x_save;
		cursor_pos_y=cursor_pos_y_save;
	}
	
	/**
	 * Fills columns start to end-1 with spaces in the current colours and effect.
	 */
	public void clear_in_line(int line, int start, int end) {
		Arrays.fill(lines[line], start, end, ' ');
		Arrays.fill(colors_background[line], start, end, bkg_color);
		Arrays.fill(colors_foreground[line], start, end, fore_color);
		Arrays.fill(effects[line], start, end, effect);
	}
	
	public void clear_in_term(int start_y, int end_y) {
		for (int i=start_y; i<end_y; ++i) {
			Arrays.fill(lines[i], 0, lines[i].length, ' ');
			Arrays.fill(colors_background[i], 0, colors_background[i].length, bkg_color);
			Arrays.fill(colors_foreground[i], 0, colors_foreground[i].length, fore_color);
			Arrays.fill(effects[i], 0, effects[i].length, effect);
		}
	}
	
	public void write(char c, int x, int y) {
		// In insert mode the cell's old contents and everything to its right shift one column
		// right first; the last column is lost.
		if (insertMode) insert_characters(y, x, 1);
		lines[y][x]=c;
		colors_background[y][x]=bkg_color;
		colors_foreground[y][x]=fore_color;
		effects[y][x]=effect;
	}
	
	public void insert_characters(int y, int x, int count) {
		// shift the rest of the line right and blank the gap
		System.arraycopy( lines[y], x, lines[y], x+count, lines[y].length-(x+count) );
		System.arraycopy( colors_background[y], x, colors_background[y], x+count, colors_background[y].length-(x+count) );
		System.arraycopy( colors_foreground[y], x, colors_foreground[y], x+count, colors_foreground[y].length-(x+count) );
		System.arraycopy( effects[y], x, effects[y], x+count, effects[y].length-(x+count) );
		Arrays.fill(lines[y], x, x+count, ' ');
		Arrays.fill(colors_background[y], x, x+count, bkg_color);
		Arrays.fill(colors_foreground[y], x, x+count, fore_color);
		Arrays.fill(effects[y], x, x+count, effect);
	}
	
	public void delete_characters(int y, int x, int count) {
		// shift the rest of the line left and blank the freed end
		System.arraycopy( lines[y], x+count, lines[y], x, lines[y].length-(x+count) );
		System.arraycopy( colors_background[y], x+count, colors_background[y], x, colors_background[y].length-(x+count) );
		System.arraycopy( colors_foreground[y], x+count, colors_foreground[y], x, colors_foreground[y].length-(x+count) );
		System.arraycopy( effects[y], x+count, effects[y], x, effects[y].length-(x+count) );
		Arrays.fill(lines[y], lines[y].length-count, lines[y].length, ' ');
		Arrays.fill(colors_background[y], colors_background[y].length-count, colors_background[y].length, bkg_color);
		Arrays.fill(colors_foreground[y], colors_foreground[y].length-count, colors_foreground[y].length, fore_color);
		Arrays.fill(effects[y], effects[y].length-count, effects[y].length, effect);
	}
	
	public void insert_lines(int row, int nrow) {
		// Works only inside the scroll region, from max(row, margin_top) to margin_bottom-1.
		int start=Math.max(row, margin_top);
		int end=Math.max(0, margin_bottom-1);
		// Copies bottom-up so each source row is read before it is overwritten. Example: region
		// 0..24, row 5, nrow 2 moves rows 5..21 to 7..23, and rows 22..23 drop off.
		for (int i=end; i>=start+nrow; --i) {
			System.arraycopy( lines[i-nrow], 0, lines[i], 0, lines[i].length );
			System.arraycopy( colors_background[i-nrow], 0, colors_background[i], 0, colors_background[i].length );
			System.arraycopy( colors_foreground[i-nrow], 0, colors_foreground[i], 0, colors_foreground[i].length );
			System.arraycopy( effects[i-nrow], 0, effects[i], 0, effects[i].length );
		}
		for (int i=start; i<Math.min(start+nrow, margin_bottom); ++i) {
			// Blanked rows use the same fixed values bkg_color, fore_color and effect start with,
			// not the current attributes.
			Arrays.fill(lines[i], ' ');
			Arrays.fill(colors_background[i], (byte)0);
			Arrays.fill(colors_foreground[i], (byte)-25);
			Arrays.fill(effects[i], (byte)0);
		}
	}
	
	public void delete_lines(int row, int nrow) {
		int start=Math.max(row, margin_top);
		// Copies top-down, the reverse of insert_lines, for the same reason. Example:
		// margin_bottom 24, row 5, nrow 2 moves rows 7..23 to 5..21.
		for (int i=start; i<margin_bottom-nrow; ++i) {
			System.arraycopy( lines[i+nrow], 0, lines[i], 0, lines[i].length );
			System.arraycopy( colors_background[i+nrow], 0, colors_background[i], 0, colors_background[i].length );
			System.arraycopy( colors_foreground[i+nrow], 0, colors_foreground[i], 0, colors_foreground[i].length );
			System.arraycopy( effects[i+nrow], 0, effects[i], 0, effects[i].length );
		}
		// Blanks the freed rows at the bottom of the region with the fixed initial values;
		// Math.max keeps it from going above start.
		for (int i=Math.max(start, margin_bottom-nrow); i<margin_bottom; ++i) {
			Arrays.fill(lines[i], ' ');
			Arrays.fill(colors_background[i], (byte)0);
			Arrays.fill(colors_foreground[i], (byte)-25);
			Arrays.fill(effects[i], (byte)0);
		}
	}
	
	private void set_default_tabs() {
		for (int i=0; i<tabs.length; ++i) {
			// Puts a stop at every multiple of 8 except column 0: 8, 16, 24 and so on.
			if ( ((i&7)==0) && i!=0 ) tabs[i]=1;
			else tabs[i]=0;
		}
	}
	
	public void set_tab(int position) {
		tabs[position]=1;
	}
	
	public void clear_tab(int position) {
		tabs[position]=0;
	}
	
	public void clear_all_tabs() {
		Arrays.fill(tabs, (byte)0);
	}
	
	public int next_tab(int position) {
		// The search includes position itself, so a cursor already on a stop gets its own column.
		// With no stop left it returns the last display column.
		for (int i=position; i<term_real_width; ++i) {
			if (tabs[i]!=0) return i;
		}
		return term_real_width-1;
	}
	
	public int prev_tab(int position) {
		// Searches strictly left of position and falls back to column 0.
		for (int i=position-1; i>=0; --i) {
			if (tabs[i]!=0) return i;
		}
		return 0;
	}
	
	public void setSessionListener(SessionListener listener) {
		this.listener=listener;
	}
}
