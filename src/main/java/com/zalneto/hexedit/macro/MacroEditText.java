/*
 * A text editor view for macro source that colors tokens in the background and re-indents after a
 * newline. Each parse request copies the text on the UI thread and tokenizes a window of lines on
 * a pooled thread. The pool thread maps tokens to colors, merges neighbouring runs into span_list
 * under lock, and posts set_span_run, which applies them on the UI thread. Parses are started by
 * text edits, by the first measure, by scrolling more than scroll_step lines, and by a loop that
 * repeats every 300 ms until the view is detached. Until setTheme is called, every color field
 * holds 0.
 */
package com.zalneto.hexedit.macro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.Scroller;

import com.zalneto.hexedit.HexStaticVals;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings("unused")
public class MacroEditText extends EditText {
	
	/**
	 * Size of the parse pool, so several parse tasks can run at once and finish in any order.
	 */
	private static final int THREADS_COUNT = 16;
	/**
	 * Number of lines used both as the scroll distance that triggers a new parse and as the margin
	 * kept around the visible window.
	 */
	private static final int scroll_step = 6;
	
	private EditText view;
	private Context context;
	
	public MacroEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.view = this;
		init();
	}
	
	public MacroEditText(Context context) {
		super(context);
		this.context = context;
		this.view = this;
		init();
	}
	
	/**
	 * The "syntaxcolor" and "autospace" settings default to true when absent. configure_editor
	 * creates the pool before the text watcher is attached, because parse needs the pool.
	 */
	private void init() {
		SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		highlite_text = settings.getBoolean("syntaxcolor", true);
		autospace = settings.getBoolean("autospace", true);
		Drawable back = context.getResources().getDrawable(android.R.color.transparent);
		this.setBackground(back);
		this.setGravity(Gravity.LEFT | Gravity.TOP);
		this.setLineSpacing(0, 1);
		this.setIncludeFontPadding(false);
		this.setPadding(0, 0, 0, 0);
		configure_editor();
		this.setHorizontallyScrolling(true);
		this.setScroller(new Scroller(context));
		this.addTextChangedListener(tw);
		this.setCursorVisible(true);
	}
	
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
	    InputConnection conn = super.onCreateInputConnection(outAttrs);
	    // The visible-password variation plus the no-suggestions flag stop keyboards from offering
	    // or applying corrections to code. All other flags are cleared first, so only multi-line
	    // and no-suggestions remain.
	    outAttrs.inputType &= ~InputType.TYPE_MASK_VARIATION;
	    outAttrs.inputType |= InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
		outAttrs.inputType &= ~InputType.TYPE_MASK_FLAGS;
		outAttrs.inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
	    outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_FULLSCREEN;
	    outAttrs.initialSelStart = 0;
	    outAttrs.initialSelEnd = 0;
	    return conn;
	}
	
	private int now_height;
	private int now_width;
	@Override
	public void onMeasure(int width, int height) {
		int w = MeasureSpec.getSize(width);
		int h = MeasureSpec.getSize(height);
		// Keeps the largest size seen so far, so a smaller measure pass does not shrink the line
		// window used by onScroll.
		now_width = Math.max(now_width, w);
		now_height = Math.max(now_height, h);
		if(width != 0 && height != 0) {
			// On the first measure, parses from the current top line over the view height; for
			// example, a height of 800 px with 40 px lines gives onScroll(0, 20, ...).
			if(!configured) {
				int lineH = getLineHeight();
				onScroll(oldScrollY / lineH, now_height / lineH, false, false);
				configured = true;
			}
			// Moves the reference far away so that the next scroll change almost surely passes the
			// threshold and parses again.
			oldScrollY = -1000;
		}
		super.onMeasure(width, height);
	}
	
	private int oldScrollY = 0;
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		int lineH = getLineHeight();
		int THRESHOLD = lineH * scroll_step;
		// Re-parses only after moving more than scroll_step lines; with 40 px lines that is 240
		// px. The direction tells parse which edge strip to color.
		if(Math.abs(oldScrollY - t) > THRESHOLD) {
			onScroll(t / lineH, now_height / lineH, true, t > oldScrollY);
			oldScrollY = t;
		}
	}
	
	@Override
	public void onDetachedFromWindow() {
		// Stops the 300 ms loop and every later parse before the pool is shut down, so parse never
		// hands work to the closed pool.
		destroyed = true;
		conveyor.shutdown();
		synchronized (lock) {
			span_list.clear();
		}
		super.onDetachedFromWindow();
	}
	
	private ExecutorService conveyor;
	private boolean configured = false;
	private boolean destroyed = false;
	private boolean highlite_text = true;
	private boolean autospace = true;
	private String filename = "";
	
	/**
	 * A color and the character range [start, stop) it applies to.
	 */
	private static class color_holder {
		public int color;
		public int start;
		public int stop;
		
		public color_holder(int c, int strt, int stp) {
			color = c;
			start = strt;
			stop = stp;
		};
	};
	
	/**
	 * Runs waiting to be applied. Pool threads fill it and set_span_run drains it, each holding
	 * lock.
	 */
	private LinkedList<color_holder> span_list = new LinkedList<color_holder>();
	private Object lock = new Object();
	/**
	 * Runs on the UI thread. It drops color spans that touch text before or after the current
	 * window (scroll_step lines above lineStart, lineCnt plus scroll_step lines long) and then
	 * applies the queued runs.
	 */
	private Runnable set_span_run = new Runnable() {
		@Override
		public void run() {
			if(span_list.isEmpty()) {
				return;
			}
			Editable e = getText();
			int[] border = getCharRange(e, Math.max(0, lineStart - scroll_step), lineCnt + scroll_step);
			int cstart = border[0];
			int cstop = border[1];
			ForegroundColorSpan[] sps = e.getSpans(0, cstart, ForegroundColorSpan.class);
			for(int i=0;i<sps.length;i++) {
				e.removeSpan(sps[i]);
			}
			sps = e.getSpans(cstop, e.length(), ForegroundColorSpan.class);
			for(int i=0;i<sps.length;i++) {
				e.removeSpan(sps[i]);
			}
			color_holder h;
			synchronized (lock) {
				while(!span_list.isEmpty()) {
					h = span_list.removeFirst();
					// Runs outside the window, and runs that reach the last character of the text,
					// are discarded rather than kept for later.
					if(h.start >= cstart && h.stop <= cstop) {
						int len = e.length();
						if(h.start < len &&
								h.stop < len) {
							// A span that already has the same color and bounds is left in place;
							// every other span overlapping the run is removed before the new one
							// is set.
							boolean need_set = true;
							ForegroundColorSpan[] find = e.getSpans(h.start, h.stop, ForegroundColorSpan.class);
							if(find != null) {
								for(int i=0;i<find.length;i++) {
									if(find[i].getForegroundColor() == h.color &&
											e.getSpanStart(find[i]) == h.start &&
											e.getSpanEnd(find[i]) == h.stop) {
										need_set = false;
									}
									else {
										e.removeSpan(find[i]);
									}
								}
							}
							if(need_set) {
								e.setSpan(new ForegroundColorSpan(h.color), h.start, h.stop, 0);
							}
						}
					}
				}
			}
		}
	};
	
	/**
	 * Mode 0 and mode 1 each set a full palette, and any other value leaves the colors unchanged.
	 * Characters the tokenizer rejects share the comment color.
	 */
	public void setTheme(int thememode) {
		if(thememode == 0) {
			color_comments = Color.rgb(74, 112, 139);
			color_deyst = Color.rgb(85, 26, 139);
			color_const = Color.rgb(34, 139, 34);
			color_key = Color.rgb(178, 34, 34);
			color_std = Color.rgb(50, 50, 50);
			color_wrong = color_comments;
		}
		else if(thememode == 1) {
			color_comments = 0xffa4d3ee;
			color_deyst = 0xffbababa;
			color_const = 0xff19cd26;
			color_key = 0xffff0000;
			color_std = 0xff878789;
			color_wrong = color_comments;
		}
	}
	
	public void setDevice(int type) {
		// Text is 18 sp for the DEV_TABLE device type and 15 sp for any other type.
		if(type == HexStaticVals.DEV_TABLE) {
			setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		}
		else {
			setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		}
	}
	
	/**
	 * Parse tasks compare this name at start and end, so results computed for a previous file are
	 * thrown away.
	 */
	public void setFilename(String fname) {
		filename = fname;
	}
	
	public void setTextSafe(CharSequence text) {
		synchronized (lock) {
			span_list.clear();
		}
		getText().clearSpans();
		setText(text);
		lineStart = 0;
		parse(getText(), lineStart, lineCnt, false, false);
	}
	
	private int lineStart;
	private int lineCnt;
	
	private TextWatcher tw = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {}
		@Override
		public void afterTextChanged(Editable s) {
			// Indentation runs first, so the parse below sees the text after any spaces were
			// inserted.
			if(autospace) {
				otstups(s);
			}
			if(highlite_text) {
				int cur = getSelectionStart(); //Курсор
				// Typing a letter or digit inside a word does not trigger a parse; any other
				// character, or a cursor at position 0, does. The 300 ms loop covers the skipped
				// cases.
				if(cur != 0) {
					char c = s.charAt(cur - 1);
					if(!(c >= '0' && c <= '9') &&
							!(c >= 'a' && c <= 'z') &&
							!(c >= 'A' && c <= 'Z')) {
						parse(s, lineStart, lineCnt, false, false);
					}
				}
				else {
					parse(s, lineStart, lineCnt, false, false);
				}
			}
		}
	};
	
	private void onScroll(int topLine, int bottomLine, boolean from_scroll, boolean down) {
		// bottomLine is the view height in lines, so lineCnt is that height plus 4 plus
		// scroll_step; for example, topLine 10 and bottomLine 20 give lineStart 8 and lineCnt 30.
		lineStart = Math.max(topLine - 2, 0);
		lineCnt = (bottomLine + 4) + scroll_step;
		parse(getText(), lineStart, lineCnt, from_scroll, down);
	}
	
	private void configure_editor() {
		// The pool is created once per view. The posted runnable re-posts itself every 300 ms and
		// parses the current window each time, until destroyed is set.
		if(conveyor == null) {
			conveyor = Executors.newFixedThreadPool(THREADS_COUNT);
		}
		this.post(new Runnable() {
			@Override
			public void run() {
				if(!destroyed) {
					parse(getText(), lineStart, lineCnt, false, false);
					MacroEditText.this.postDelayed(this, 300);
				}
			}
		});
	}
	
	private void parse(Editable live, final int lineStart, final int lineCnt, final boolean from_scroll, final boolean down) {
		if(!highlite_text) {
			return;
		}
		if(destroyed) {
			return;
		}
		// The pool thread reads a copy taken here on the UI thread, as later edits change the text
		final Editable text = new SpannableStringBuilder(live.toString());
		conveyor.execute(new Runnable() {
			@Override
			public void run() {
				String now_file = filename;
				LinkedList<color_holder> tmp = new LinkedList<color_holder>();
				int cstart;
				int cstop;
				// A full parse covers the whole window. A scroll parse covers only a strip of
				// scroll_step + 3 lines at the edge being revealed: below the window when moving
				// down, above it when moving up.
				if(!from_scroll) {
					int bs[] = getCharRange(text, lineStart, lineCnt);
					cstart = bs[0];
					cstop = bs[1];
				}
				else {
					int bs[];
					if(down) {
						bs = getCharRange(text, Math.max(0, lineStart + lineCnt - scroll_step), scroll_step + 3);
					}
					else {
						bs = getCharRange(text, Math.max(0, lineStart - scroll_step), scroll_step + 3);
					}
					cstart = bs[0];
					cstop = bs[1];
				}
				Tokenizer tokenizer = new Tokenizer(text, Math.max(cstart, 0), cstop);
				while(true) {
					Token t = tokenizer.nextToken();
					if(t.token == Tokens.TOKENIZER_ENDCODE) {
						break;
					}
					// Empty tokens produce no run.
					if(t.stop - t.start == 0) {
						continue;
					}
					switch(t.token) {
						// Keywords and type names get color_key, operators and unknown tokens get
						// color_deyst, numbers get color_const, comments and string constants get
						// color_comments, and plain words get color_std.
						case TOKENIZER_ABSTRACT:
							tmp.add(new color_holder(color_key, t.start, t.stop));
							break;
						case TOKENIZER_AND:
							tmp.add(new color_holder(color_deyst, t.start, t.stop));
							break;
						case TOKENIZER_ASSIGMENT:
							tmp.add(new color_holder(color_deyst, t.start, t.stop));
							break;
						case TOKENIZER_BREAK:
							tmp.add(new color_holder(color_key, t.start, t.stop));
							break;
						case TOKENIZER_BYTE:
							tmp.add(new color_holder(color_key, t.start, t.stop));
							break;
						case TOKENIZER_CASE:
							tmp.add(new color_holder(color_key, t.start, t.stop));
							break;
						case TOKENIZER_CLASS:
							tmp.add(new color_holder(color_key, t.start, t.stop));
							break;
						case TOKENIZER_CONSTANT:
							tmp.add(new color_holder(color_const, t.start, t.stop));
							break;
						case TOKENIZER_CONTINUE:
							tmp.add(new color_holder(color_key, t.start, t.stop));
							break;
						case TOKENIZER_COMMENT:
							tmp.add(new color_holder(color_comments, t.start, t.stop));
							break;
						case TOKENIZER_DEFAULT:
							tmp.add(new color_holder(color_key, t.start, t.stop));
							break;
						case TOKENIZER_DOUBLE:
							tmp.add(new color_holder(color_key, t.start, t.stop));
							break;
						case TOKENIZER_ELSE:
							tmp.add(new color_holder(color_key, t.start, t.stop));
							break;
						case TOKENIZER_END:
							tmp.add(new color_holder(color_key, t.start, t.stop));
							break;
						case TOKENIZER_EQ:
							tmp.add(new color_holder(color_deyst, t.start, t.stop));
							break;
						case TOKENIZER_EXIT:
							tmp.add(new color_holder(color_key, t.start, t.stop));
							break;
						case TOKENIZER_EXTENDS:
							tmp.add(new color_holder(color_key, t.start, t.stop));
							break;
						case TOKENIZER_FUNCTION:
							tmp.add(new color_holder(color_key, t.start, t.stop));
							break;
						case TOKENIZER_GT:
							tmp.add(new color_holder(color_deyst, t.start, t.stop));
							break;
						case TOKENIZER_GTE:
							tmp.add(new color_holder(color_deyst, t.start, t.stop));
							break;
						case TOKENIZER_IF:
							tmp.add(new color_holder(color_key, t.start, t.stop));
							break;
						case TOKENIZER_INTEGER:
							tmp.add(new color_holder(color_key, t.start, t.stop));
							break;
						case TOKENIZER_LONG:
							tmp.add(new color_holder(color_key, t.start, t.stop));
							break;
						case TOKENIZER_LT:
							tmp.add(new color_holder(color_deyst, t.start, t.stop));
							break;
						case TOKENIZER_LTE:
							tmp.add(new color_holder(color_deyst, t.start, t.stop));
							break;
						case TOKENIZER_MINUS:
							tmp.add(new color_holder(color_deyst, t.start, t.stop));
							break;
						case TOKENIZER_MOD:
							tmp.add(new color_holder(color_deyst, t.start, t.stop));
							break;
						case TOKENIZER_NEW:
							tmp.add(new color_holder(color_key, t.start, t.stop));
							break;
						case TOKENIZER_NOT:
							tmp.add(new color_holder(color_deyst, t.start, t.stop));
							break;
						case TOKENIZER_NQ:
							tmp.add(new color_holder(color_deyst, t.start, t.stop));
							break;
						case TOKENIZER_OR:
							tmp.add(new color_holder(color_deyst, t.start, t.stop));
							break;
						case TOKENIZER_PLUS:
							tmp.add(new color_holder(color_deyst, t.start, t.stop));
							break;
						case TOKENIZER_REPEAT:
							tmp.add(new color_holder(color_key, t.start, t.stop));
							break;
						case TOKENIZER_RETURN:
							tmp.add(new color_holder(color_key, t.start, t.stop));
							break;
						case TOKENIZER_SHL:
							tmp.add(new color_holder(color_deyst, t.start, t.stop));
							break;
						case TOKENIZER_SHR:
							tmp.add(new color_holder(color_deyst, t.start, t.stop));
							break;
						case TOKENIZER_START:
							tmp.add(new color_holder(color_key, t.start, t.stop));
							break;
						case TOKENIZER_STATIC:
							tmp.add(new color_holder(color_key, t.start, t.stop));
							break;
						case TOKENIZER_STRING:
							tmp.add(new color_holder(color_key, t.start, t.stop));
							break;
						case TOKENIZER_STRING_CONSTANT:
							tmp.add(new color_holder(color_comments, t.start, t.stop));
							break;
						case TOKENIZER_SWITCH:
							tmp.add(new color_holder(color_key, t.start, t.stop));
							break;
						case TOKENIZER_UNTIL:
							tmp.add(new color_holder(color_key, t.start, t.stop));
							break;
						case TOKENIZER_VAR:
							tmp.add(new color_holder(color_key, t.start, t.stop));
							break;
						case TOKENIZER_WHILE:
							tmp.add(new color_holder(color_key, t.start, t.stop));
							break;
						case TOKENIZER_WORD:
							tmp.add(new color_holder(color_std, t.start, t.stop));
							break;
						case TOKENIZER_XOR:
							tmp.add(new color_holder(color_deyst, t.start, t.stop));
							break;
						case TOKENIZER_WRONG_CHARACTER:
							tmp.add(new color_holder(color_wrong, t.start, t.stop));
							break;
						case TOKENIZER_LOGIC_AND:
							tmp.add(new color_holder(color_deyst, t.start, t.stop));
							break;
						case TOKENIZER_LOGIC_OR:
							tmp.add(new color_holder(color_deyst, t.start, t.stop));
							break;
						case TOKENIZER_SLASH:
							tmp.add(new color_holder(color_deyst, t.start, t.stop));
							break;
						case TOKENIZER_ASTR:
							tmp.add(new color_holder(color_deyst, t.start, t.stop));
							break;
						// continue moves on to the next token, so line breaks are never colored.
						case TOKENIZER_CR:
							continue;
						default:
							tmp.add(new color_holder(color_deyst, t.start, t.stop));
							break;
					}
				}
				// Neighbouring runs of the same color are merged into one run, and any gap between
				// them is included; for example, key runs 0 to 2 and 3 to 8 become one run from 0
				// to 8.
				if(now_file.equals(filename)) {
					color_holder old = null;
					for(color_holder h : tmp) {
						if(old != null) {
							if(h.color == old.color) {
								old = new color_holder(h.color, old.start, h.stop);
							}
							else {
								synchronized (lock) {
									span_list.add(old);
								}
								old = h;
							}
						}
						else {
							old = h;
						}
					}
					if(old != null) {
						synchronized (lock) {
							span_list.add(old);
						}
					}
					// Spans are applied through post because the text may only be changed on the
					// UI thread.
					post(set_span_run);
				}
			}
		});
	}
	
	private int color_comments;
	private int color_deyst;
	private int color_const;
	private int color_key;
	private int color_std;
	private int color_wrong;
	
	/**
	 * Text length after the last indentation check, used to tell an insertion from a deletion.
	 */
	private int len_old = 0;
	
	//Автоотступ после перевода строки.
	//Вернет true, если отступ был вставлен

	private final int STD_OTSTUP = 4;
	
	/**
	 * Acts only when the text grew and the character just before the cursor is a newline. The
	 * first token of the line just ended decides the indent. end, until, else, case and default
	 * pull that line back by STD_OTSTUP. while, if, function, repeat, class, switch and start
	 * indent the new line by STD_OTSTUP. Any other token keeps the current indent.
	 */
	private boolean otstups(Editable s) {
		int cur = getSelectionStart(); //Курсор
		int len = s.length(); //Длина текста
		if(cur < 2) { //Если курсор слишком высоко, ничего не делать
			return false;
		}
		if(len_old >= len) { //Если ничего не добавили, ничего не делать
			len_old = len;
			return false;
		}
		len_old = len;
		if(s.charAt(cur - 1) != '\n') { //Если добавили не перевод строки, ничего не делать
			return false;
		}
		int have; //Количество пробелов на предыдущей строчке
		int pos_prevLine = prevLineCharPosition(s, cur);
		have = countSpaces(s, pos_prevLine);
		Tokenizer tokenizer; //Парсер
		tokenizer = new Tokenizer(s, pos_prevLine, cur);
		Token t = tokenizer.nextToken(); // Первое слово в строке
		int cnt; //Сколько пробелов надо
		boolean delete_old = false; //Надо ли удалить пробелы на прошлой строке
		switch(t.token) {
			case TOKENIZER_END:
			case TOKENIZER_UNTIL:
			case TOKENIZER_ELSE:
			case TOKENIZER_CASE:
			case TOKENIZER_DEFAULT:
				cnt = have - STD_OTSTUP;
				delete_old = true;
				break;
			case TOKENIZER_WHILE:
			case TOKENIZER_IF:
			case TOKENIZER_FUNCTION:
			case TOKENIZER_REPEAT:
			case TOKENIZER_CLASS:
			case TOKENIZER_SWITCH:
			case TOKENIZER_START:
				cnt = have + STD_OTSTUP;
				break;
			default:
				cnt = have;
				break;
		}
		// The dedent is cancelled when the line above is indented more than STD_OTSTUP beyond the
		// target. For example, 12 spaces above and have = 8 give cnt = 4; since 12 - 4 > 4, cnt
		// becomes 8 and the line is not shifted.
		if(delete_old && countSpaces(s, prevLineCharPosition(s, pos_prevLine)) - cnt > STD_OTSTUP) {
			cnt += STD_OTSTUP;
			delete_old = false;
		}
		cnt = Math.max(cnt, 0);
		int delta;
		if(delete_old) {
			// The watcher is removed so these edits do not call afterTextChanged again.
			removeTextChangedListener(tw);
			delta = cnt - have;
			if(delta > 0) {
				s.insert(pos_prevLine, fillString(' ', delta));
			}
			else {
				// For example, have = 8 and cnt = 4 give delta = -4, which deletes 4 spaces at the
				// start of the ended line.
				s.delete(pos_prevLine, pos_prevLine + Math.abs(delta));
			}
			switch(t.token) {
				case TOKENIZER_ELSE:
				case TOKENIZER_CASE:
				case TOKENIZER_DEFAULT:
					cnt += STD_OTSTUP;
					break;
			}
			// The new line's spaces go at cur + delta, because the edit above shifted the text.
			// else, case and default then get cnt + STD_OTSTUP, so their body is indented. For
			// example, with cur = 50, delta = -4 and cnt = 8, the spaces go in at 46 and the
			// cursor ends at 54.
			s.insert(cur + delta, fillString(' ', cnt));
			cur += delta + cnt;
			addTextChangedListener(tw);
		}
		else {
			removeTextChangedListener(tw);
			s.insert(cur, fillString(' ', cnt));
			cur += cnt;
			addTextChangedListener(tw);
		}
		// Records the length including the inserted spaces, so the next edit is compared against
		// the current text.
		len_old = s.length();
		setSelection(cur);
		return true;
	}
	
	/**
	 * The end is found by counting lines from the top. The start is found by walking back lineCnt
	 * + 1 lines from just before that end, so the range is measured backward from its last line.
	 */
	private static int[] getCharRange(Editable text, int lineStart, int lineCnt) {
		int cstop = getCharNumForLine(text, lineStart + lineCnt + 1);
		int cstart = prevLineCharPosition(text, Math.max(cstop - 2, 0), lineCnt + 1);
		return new int[]{cstart, cstop};
	}
	
	/**
	 * Returns the index just past the lineNum-th newline, or the text length if there are fewer
	 * lines; lineNum 0 gives 0.
	 */
	private static int getCharNumForLine(Editable s, int lineNum) {
		int cnt = 0;
		int i = 0;
		while(i < s.length() && cnt < lineNum) {
			if(s.charAt(i) == '\n') {
				cnt++;
			}
			i++;
		}
		return i;
	}
	
	/**
	 * Starts two characters before current, so a newline directly before current is skipped. It
	 * walks back over max_jmp line breaks and returns the index after the newline it stops on, or
	 * 0 at the top. For example, with "ab\ncd\n" and current = 6, pos starts at 4, stops at the
	 * newline at 2, and the method returns 3, the start of "cd".
	 */
	private static int prevLineCharPosition(Editable s, int current, int max_jmp) {
		int pos = Math.max(current - 2, 0);
		while(max_jmp > 0 && pos < s.length() && pos > 0) {
			while(pos > 0 && s.charAt(pos) != '\n') {
				pos--;
			}
			if(pos > 0) {
				if((max_jmp - 1) > 0) {
					pos--;
				}
			}
			max_jmp--;
		}
		if(pos < s.length() && s.charAt(pos) == '\n') {
			return pos + 1;
		}
		return pos;
	}
	
	private static int prevLineCharPosition(Editable s, int current) {
		return prevLineCharPosition(s, current, 1);
	}
	
	//Посчитать пробелы в строке
	private static int countSpaces(Editable str, int pos) {
		int cnt = 0;
		while(pos < str.length() && str.charAt(pos) == ' ') {
			pos++;
			cnt++;
		}
		return cnt;
	}
	
	private static String fillString(char ch, int lener) {
		// lener must not be negative, or creating the array throws; otstups clamps cnt and passes
		// delta only when it is positive.
		char[] cs = new char[lener];
		Arrays.fill(cs, ch);
		return new String(cs);
	}
	
}
