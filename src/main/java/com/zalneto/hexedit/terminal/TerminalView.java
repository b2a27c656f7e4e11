/*
 * Draws a terminal session's screen and turns touch, key and input-method events into bytes for
 * the session's client. onDraw asks the shared TerminalData to fill per-cell character, color and
 * effect arrays, which update_size sized from the measured height. It then paints background runs,
 * glyphs and the cursor. Hardware keys and input-method text both go through on_keyboard, which
 * maps keys, the two volume-key hotkey modes and Ctrl to escape sequences before clientWrite.
 * onMeasure tracks the view height, reports the soft keyboard closing and recomputes line count
 * and margins. A 40 ms main-thread poll redraws whenever need_invalidate is set, and drags and
 * flings scroll the history, the latter through Flinger.
 */
package com.zalneto.hexedit.terminal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.InputType;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Scroller;

import com.zalneto.hexedit.HexStaticVals;
import com.zalneto.hexedit.Utils;

/**
 * TerminalView
 * @description Манипуляции с изображением терминальной сессии
 */
public class TerminalView  extends View implements GestureDetector.OnGestureListener {
    private static final int hotkey_color = 0xFF00CD00;
    /**
     * Computed once when the class loads, and shares its palette index with the normal cursor fill
     * in onDraw; it colors the hotkey marks drawn over the cursor.
     */
    private static final int invert_color = Colors.getColor(-25);

    public static final int STD_BKG_COLOR = 0;

    /**
     * Set in onDetachedFromWindow; the 40 ms redraw poll started in init checks it and stops
     * reposting itself.
     */
    private boolean is_detached = false;
    private View view;
    private Paint paint;
    /**
     * This array and the three byte arrays below are all allocated together in update_size with
     * size lines_count by width_cnt; until then onDraw draws only the background.
     */
    private char[][] view_buffer = null;

    private byte[][] colors_foreground = null;
    private byte[][] colors_background = null;
    private byte[][] effects = null;
    /**
     * Toggled by volume down (HOTKEY1) and volume up (HOTKEY2) and cleared by clear();
     * on_keyboard, onSingleTapUp and the cursor drawing read them.
     */
    private boolean HOTKEY1_PRESSED = false;
    private boolean HOTKEY2_PRESSED = false;

    private GestureDetector gestureDetector;
    /**
     * Last measured view height in pixels; 0 means not measured yet, or reset by show_keyboard so
     * the next onMeasure skips its keyboard comparison.
     */
    private int now_height = 0;
    private softKbdListener listener;
    /**
     * Size in sp; configure_painter replaces it for phone and tablet devices, and other device
     * values keep 10.
     */
    private int text_size = 10;
    private int cursor_width;
    private Rect cursor = new Rect();

    private Flinger flinger;
    /**
     * text_height + margin_top is the pixel pitch of one terminal line in drawing, hit-testing and
     * line counting.
     */
    private int text_height, margin_top;

    private TerminalClient tclient;
    private TerminalData tdata;

    private Context context;

    /**
     * Also drops both hotkey modes, so a new or absent session starts with plain key mapping.
     */
    public void clear() {
        if (tdata != null) {
            tdata.clear();
        }
        HOTKEY1_PRESSED = false;
        HOTKEY2_PRESSED = false;
    }

    private boolean isKeyboardHardware(){
        return context.getResources()
                .getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;
    }

    private boolean isKeyboardHidden() {
        return context.getResources()
                .getConfiguration().keyboardHidden
                != Configuration.KEYBOARDHIDDEN_YES;
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    /**
     * TYPE_NULL asks the input method for raw key-like input rather than composed text; each
     * committed string and each delete request is forwarded to on_keyboard.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs){
        outAttrs.inputType = InputType.TYPE_NULL;
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN;

        outAttrs.initialSelStart = 0;
        outAttrs.initialSelEnd = 0;
        return new BaseInputConnection(this, true) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                // key_event is null here, so the shift-based case conversion in on_keyboard is
                // skipped and the text keeps the case the input method chose.
                on_keyboard(KeyEvent.KEYCODE_UNKNOWN, null, text.toString());
                return false;
            }
            @Override
            public boolean deleteSurroundingText(int leftLength, int rightLength) {
                // Sends one delete regardless of leftLength and rightLength.
                on_keyboard(KeyEvent.KEYCODE_DEL, null, null);
                return false;
            }
        };
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.setFocusableInTouchMode(true);
    }

    /**
     * Does nothing until the client has started. With a hardware keyboard it only takes focus;
     * otherwise it also switches the window to resize mode, shows the soft keyboard and relayouts.
     */
    public void show_keyboard() {
        if (tclient == null) {
            return;
        }

        if (tclient.WAS_STARTED) {
            if (!isKeyboardHardware()) {
                if (requestFocus()) {
                    // Zeroing the height makes the next onMeasure skip both the keyboard-hide
                    // check and update_size; it then sets need_invalidate, and the poll in init
                    // calls update_size with the new height.
                    now_height = 0;
                    if (listener!=null){
                        listener.onKbdShow();
                    }
                    ((Activity) context).getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                    ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                            .showSoftInput(this.view, 0);

                    requestLayout();
                    invalidate();
                }
            } else {
                requestFocus();
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        is_detached = true;
        super.onDetachedFromWindow();
    }

    public void updateWindowSize() {
        tclient.updateWindowSize();
    }

    /**
     * Stops any running fling first, so its pending callbacks cannot scroll the old or a null
     * TerminalData.
     */
    public void setTerminalSession(TerminalSession session) {
        flinger.stop();
        if (session == null) {
            tclient = null;
            tdata = null;
            this.clear();
        } else {
            tclient = session.termclient;
            tdata = session.tdata;

            // Order matters: configure_tdata sets width_cnt, which update_size uses for the row
            // length of the new cell arrays, and update_margins then reads the stored height.
            configure_tdata();
            this.update_size(this.now_height);
            this.update_margins();
            invalidate();
        }
    }

    private void init() {
        this.flinger = new Flinger();
        // The view itself is the gesture listener, so onDown, onScroll, onFling and onSingleTapUp
        // below receive the touches passed on by onTouchEvent.
        this.gestureDetector = new GestureDetector(this);

        this.configure_painter();

        setFocusableInTouchMode(true);

        setOnKeyListener(new OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if(event.getAction() == KeyEvent.ACTION_DOWN) {
                    on_keyboard(keyCode, event, null);
                }

                // Returning true consumes volume and D-pad keys, so the system neither changes the
                // volume nor moves focus while they drive the terminal; other keys are still
                // passed on after being sent.
                return  keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                     || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                     || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
            }
        });

        // Polls on the main looper instead of redrawing on each data change; need_invalidate is
        // set in onMeasure and is read and cleared only here.
        final Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(is_detached) {
                    return;
                }

                if(tdata != null) {
                    if(tdata.need_invalidate) {
                        update_size(now_height);

                        invalidate();
                        tdata.need_invalidate = false;
                    }
                }

                handler.postDelayed(this, 40);
            }
        });

        invalidate();
    }

    /**
     * Builds the string to send in res, then maps it in order: case from Shift, then both hotkeys,
     * HOTKEY2 alone, or HOTKEY1/Ctrl. An empty res means nothing is written.
     */
    private void on_keyboard(int keyCode, KeyEvent key_event, String myChar) {
        if (tclient == null) {
            return;
        }

        if (!tclient.WAS_STARTED) {
            return;
        }

        String res = "";
        if (myChar == null) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_SHIFT_LEFT:
                    break;
                case KeyEvent.KEYCODE_MENU:
                    return;
                // In TELNET_MODE the DEL byte is sent instead of backspace.
                case KeyEvent.KEYCODE_DEL:
                    if(!tclient.TELNET_MODE) {
                        res = "\b";
                    } else {
                        res = "\u007F";
                    }
                    break;
                case KeyEvent.KEYCODE_ENTER:
                    // Enter is written directly; nothing else is sent afterwards
                    if(!tclient.TELNET_MODE) {
                        tclient.clientWrite("\r\n".getBytes());
                    } else {
                        tclient.clientWrite("\r".getBytes());
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    res = "\033[A";
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    res = "\033[B";
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    res = "\033[C";
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    res = "\033[D";
                    break;
                case KeyEvent.KEYCODE_BACK:
                    return;
                // Volume keys only toggle a hotkey mode and redraw the cursor; res stays empty so
                // nothing is written.
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    HOTKEY1_PRESSED = !HOTKEY1_PRESSED;
                    postInvalidate();

                    break;
                case KeyEvent.KEYCODE_VOLUME_UP:
                    HOTKEY2_PRESSED = !HOTKEY2_PRESSED;
                    postInvalidate();
                    break;
                default:
                    // modifier keys such as Ctrl, Alt or Shift have no label and send nothing
                    if (key_event.getDisplayLabel() != 0) res = "" + key_event.getDisplayLabel();
                    break;
            }
        }
        else {
            res = myChar;
        }

        if (res.isEmpty()) {
            return;
        }

        if (key_event != null) {
            // Covers letters and any first character at or above 'A'; the display label is lowered
            // unless Shift is held, so 'A' becomes "a" and Shift+'A' stays "A".
            if((res.charAt(0)) >= 'A') {
                if(key_event.isShiftPressed()) {
                    res = res.toUpperCase();
                } else {
                    res = res.toLowerCase();
                }
            }
        }

        // The hotkey mappings follow the common VT220 function-key codes: with HOTKEY2, digits 1
        // to 9 and 0 act as F1 to F10, skipping code 16. With both hotkeys, 1 and 2 act as F11 and
        // F12. Any other character is sent unchanged.
        if(HOTKEY1_PRESSED && HOTKEY2_PRESSED) {
            switch (res.toLowerCase().charAt(0)) {
                case '1':
                    res = "\033[23~";
                    break;
                case '2':
                    res = "\033[24~";
                    break;
            }
        }
        else if(HOTKEY2_PRESSED) {
            // With only HOTKEY2 held, w, a, s and d send the cursor-key sequences and e and t send
            // Escape and Tab.
            switch (res.toLowerCase().charAt(0)) {
                case 'w':
                    res = "\033[A";
                    break;
                case 'a':
                    res = "\033[D";
                    break;
                case 's':
                    res = "\033[B";
                    break;
                case 'd':
                    res = "\033[C";
                    break;
                case 'e':
                    res = "\033";
                    break;
                case 't':
                    res = "\t";
                    break;
                case '0':
                    res = "\033[21~";
                    break;
                case '1':
                    res = "\033[11~";
                    break;
                case '2':
                    res = "\033[12~";
                    break;
                case '3':
                    res = "\033[13~";
                    break;
                case '4':
                    res = "\033[14~";
                    break;
                case '5':
                    res = "\033[15~";
                    break;
                case '6':
                    res = "\033[17~";
                    break;
                case '7':
                    res = "\033[18~";
                    break;
                case '8':
                    res = "\033[19~";
                    break;
                case '9':
                    res = "\033[20~";
                    break;
            }
        } else {
            // Turns the lowered first character into a control code by its distance from 'a': 'c'
            // is 2 past 'a', so 2 + 1 = 3 is sent. Any further characters of res are dropped.
            if(HOTKEY1_PRESSED || (key_event != null && key_event.isCtrlPressed())) {
                char symb = res.toLowerCase().charAt(0);
                symb = (char) ((symb - 'a') + 1);
                res = "" + symb;
            }
        }

        tclient.clientWrite(res.getBytes());
    }

    /**
     * Cell metrics come from a monospace typeface. text_height is the measured height of a sample
     * string and cursor_width the width of "O", so every column is cursor_width pixels wide.
     */
    private void configure_painter() {
        this.paint = new Paint();
        this.paint.setStyle(Paint.Style.FILL);

        switch (HexStaticVals.device) {
            case HexStaticVals.DEV_PHONE:
                text_size = 12;
                break;
            case HexStaticVals.DEV_TABLE:
                text_size = 18;
                break;
        }

        this.paint.setAntiAlias(true);

        this.paint.setStrokeWidth(Utils.dp_to_px(context, 1));
        this.paint.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                text_size, getResources().getDisplayMetrics()));
        this.paint.setTypeface(Typeface.MONOSPACE);

        Rect bound = new Rect();
        this.paint.getTextBounds("O@_O", 0, 4, bound);
        text_height = bound.height();
        // Starting gap between lines; update_margins later adjusts it to fit the height.
        margin_top = text_height / 3;
        cursor_width = (int) this.paint.measureText("O", 0, 1);

        configure_tdata();
    }

    /**
     * Derives column counts from the display size: a 1080 px wide, 1920 px tall display with 18 px
     * cells gives width_cnt 60 and a maximum width of 1920 / 18 = 106. Using the larger side
     * covers rotation.
     */
    private void configure_tdata() {
        if(tdata == null) {
            return;
        }

        tdata.width_cnt = Utils.get_display_width(context) / cursor_width;
        tdata.setMaxTermWidth(Math.max(Utils.get_display_width(context), Utils.get_display_height(context)) / cursor_width);
        tdata.CONFIGURED = true;
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(Colors.getColor(STD_BKG_COLOR));
        if (tdata == null) {
            return;
        }

        if(view_buffer == null) {
            return;
        }

        // Refreshes all four arrays from the session on every draw, so they always hold the
        // current visible lines.
        tdata.fillViewBuffer(view_buffer, colors_background, colors_foreground, effects);

        Rect rect = new Rect();
        int real_pos_y = this.text_height + this.margin_top;
        // Paints one rectangle per run of equal background bytes instead of one per cell: a row
        // 0,0,3,3,3,0 gives three rects covering columns 0–2, 2–5 and 5–6.
        for(int i=0; i<colors_background.length; i++) {
            byte[] background_row = colors_background[i];
            for(int j=0; j<background_row.length; j++) {
                byte background_value = background_row[j];
                int k;
                for(k=j; k<background_row.length; k++) {
                    if(background_value != background_row[k]) {
                        break;
                    }
                }

                paint.setColor( Colors.getColor(background_value) );
                rect.left = j * this.cursor_width;
                rect.right = k * this.cursor_width;
                // The rect reaches margin_top below the baseline and spans text_height +
                // margin_top, exactly one line pitch, so neighbouring rows meet without gaps.
                rect.bottom = real_pos_y + this.margin_top;
                rect.top = rect.bottom - this.text_height - this.margin_top;
                canvas.drawRect(rect, paint);

                if(k >= background_row.length) {
                    real_pos_y += (this.text_height + this.margin_top);
                    break;
                }
                // continue with the next run of a different color
                j = k - 1;
            }
        }

        real_pos_y = this.text_height + this.margin_top;
        // Glyphs are drawn one cell at a time at column j * cursor_width; spaces are skipped
        // because the background pass already covered them.
        for (int i=0; i<view_buffer.length; i++) {
            for (int j = 0; j < view_buffer[i].length; j++) {
                if(view_buffer[i][j] == ' ') {
                    continue;
                }

                int it_color = colors_foreground[i][j];
                byte effect_value = effects[i][j];

                if (Styles.isInvisible(effect_value)) {
                    continue;
                }

                if (Styles.isInverse(effect_value)) {
                    it_color ^= 0xFFFFFFFF;
                }

                this.paint.setColor(Colors.getColor(it_color) );

                this.paint.setFakeBoldText(Styles.isBold(effect_value));
                this.paint.setUnderlineText(Styles.isUnderline(effect_value));
                this.paint.setTextSkewX(Styles.isItalic(effect_value) ? -0.25f : 0);

                canvas.drawText(view_buffer[i], j, 1,
                                (j) * this.cursor_width,
                                 real_pos_y,
                                  this.paint);
            }

            real_pos_y += (this.text_height + this.margin_top);
        }

        if(this.tclient != null) {
            if(this.tclient.WAS_STARTED) {
                this.cursor.left = this.tdata.cursor_pos_x * this.cursor_width;
                this.cursor.right = this.cursor.left + this.cursor_width;

                // Cursor cell is row getViewY() in view coordinates, offset by half a margin so it
                // sits around the glyph baseline.
                this.cursor.bottom = (this.tdata.getViewY() + 1) * (this.text_height + this.margin_top) + (this.margin_top >> 1);
                this.cursor.top = this.cursor.bottom - this.text_height - (this.margin_top >> 1);

                if ((!HOTKEY1_PRESSED) && (!HOTKEY2_PRESSED)) {
                    this.paint.setColor(Colors.getColor(-25));
                } else {
                    this.paint.setColor(hotkey_color);
                }

                canvas.drawRect(this.cursor, this.paint);

                // Hotkey modes are shown as marks inside the cursor: HOTKEY1 draws a V from the
                // top corners, HOTKEY2 an inverted V from the bottom corners, and both together
                // draw both.
                if (HOTKEY1_PRESSED || HOTKEY2_PRESSED) {
                    this.paint.setColor(invert_color);
                    if(HOTKEY1_PRESSED) {
                        canvas.drawLine(this.cursor.left, this.cursor.top, this.cursor.centerX(), this.cursor.bottom, this.paint);
                        canvas.drawLine(this.cursor.right, this.cursor.top, this.cursor.centerX(), this.cursor.bottom, this.paint);
                    }
                    if(HOTKEY2_PRESSED) {
                        canvas.drawLine(this.cursor.left, this.cursor.bottom, this.cursor.centerX(), this.cursor.top, this.paint);
                        canvas.drawLine(this.cursor.right, this.cursor.bottom, this.cursor.centerX(), this.cursor.top, this.paint);
                    }
                }

            }
        }
    }

    /**
     * Sends a press in the xterm X10 mouse format: ESC [ M followed by button, column and row,
     * each plus 32. Cells are 1-based, so a tap at x 40 with 18 px cells is column 3, sent as 35.
     * Values above 223 would overflow a byte after adding 32, so they are dropped.
     */
    private void sendMouseEventCode(MotionEvent e, int button_num) {
        if(tdata == null || tclient == null) {
            return;
        }

        int x = (int) (e.getX() / cursor_width) + 1;
        int y = (int) (e.getY() / (text_height + margin_top)) + 1;

        boolean out_range = x < 1 || y < 1 || x > this.tdata.term_real_width || y > this.tdata.term_real_height;

        out_range |= x > 223 || y > 223;

        if ((button_num >= 0) && (button_num <= 223) && (!out_range)) {
            byte[] crd_code = {
                    0x1b, 0x5b, 0x4d,
                    ((byte) (button_num + 32)),
                    ((byte) (x + 32)),
                    ((byte) (y + 32))
            };

            tclient.clientWrite(crd_code);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if(HOTKEY1_PRESSED) {
            // Button 0 then 3 sends a press followed by a release at the tapped cell.
            sendMouseEventCode(e, 0);
            sendMouseEventCode(e, 3);
        } else {
            show_keyboard();
        }

        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // A new touch halts any fling; oldY is the reference point for onScroll's line stepping.
        flinger.stop();
        oldY = e.getY();

        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {}

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if(tdata == null) {
            return true;
        }

        // Scrolls one line each time the finger has moved more than text_height from oldY, then
        // resets oldY; moving up (oldY above the current y) calls scrollDown.
        if (Math.abs(oldY - e2.getY()) > text_height) {
            if (oldY > e2.getY()) {
                tdata.scrollDown();
            } else {
                tdata.scrollUp();
            }
            oldY = e2.getY();

            invalidate();
        }
        return true;
    }

    private float oldY = 0;

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Slower flings are ignored; the drag distance from e1 to e2 is passed on to shrink the
        // fling range.
        if (Math.abs(velocityY) > 2000f) {
            flinger.fling((int) Math.abs(e1.getY() - e2.getY()), velocityX, velocityY);
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Reallocates all cell arrays for the new line count and width_cnt, tells the client the
     * window changed, and jumps to the newest line. The current margin_top decides how many lines
     * fit.
     */
    private void update_size(int now_height) {
        if(tdata == null) {
            return;
        }

        tdata.term_pix_height = Utils.get_display_height(context);
        tdata.term_pix_width = Utils.get_display_width(context);

        tdata.lines_count = now_height / (this.text_height + this.margin_top);

        view_buffer = new char[tdata.lines_count][tdata.width_cnt];
        colors_background = new byte[tdata.lines_count][tdata.width_cnt];
        colors_foreground = new byte[tdata.lines_count][tdata.width_cnt];
        effects = new byte[tdata.lines_count][tdata.width_cnt];

        if(tclient != null) {
            tclient.updateWindowSize();
        }

        tdata.scrollToBottom();

        this.now_height = now_height;
    }

    /**
     * Stretches the gap so lines fill the height. Example: text_height 30 and height 1030 start
     * with margin 10 and 25 lines, leaving 30 px; 30 > 25 raises margin to 11, leaving 5. The
     * second loop then lowers the margin while the lines plus 1 dp would reach the height.
     */
    private void update_margins() {
        if(tdata == null) {
            return;
        }

        this.margin_top = this.text_height / 3;
        tdata.lines_count = now_height / (this.text_height + this.margin_top);

        // lines_count is not recomputed here, so each step takes lines_count pixels off the
        // leftover.
        while (tdata.lines_count > 0 && now_height - tdata.lines_count * (this.text_height + this.margin_top) > tdata.lines_count) {
            this.margin_top++;
        }

        while (this.margin_top > 0 &&
               (this.text_height + this.margin_top) * tdata.lines_count
                       + Utils.dp_to_px(context, 1) >= now_height) {
            this.margin_top--;
        }
    }

    public interface softKbdListener {
        void onKbdShow();
        void onKbdHide();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if(this.now_height != 0) {
            // Growth of more than 100 dp is taken as the soft keyboard closing: going from 1200 to
            // 1800 px gives delta −600, which fires onKbdHide. Shrinking fires nothing here;
            // show_keyboard sends onKbdShow itself.
            int delta = now_height - height;
            if (Math.abs(delta) > Utils.dp_to_px(context, 100)) {
                if (delta < 0) {
                    if(listener!=null){
                        listener.onKbdHide();
                    }
                }
            }

            this.update_size(height);
        }

        this.now_height = height;
        this.update_margins();

        if(this.tdata != null) {
            tdata.need_invalidate = true;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setKbdListener(softKbdListener listener) {
        this.listener = listener;
    }

    /**
     * Converts a fling into whole-line scrolls: each unit of the Scroller's y position is one
     * line, and run replays the difference since the last frame.
     */
    private class Flinger implements Runnable {
        private Scroller scroller;
        private int lastY;

        Flinger() {
            this.scroller = new Scroller(context);
        }

        public void fling(int height, float velX, float velY) {
            int dX = (int) (velX * 0.75f);
            int dY = (int) (velY * 0.75f);

            // Caps the fling in lines: height 1200, text_height 30 and a 300 px drag give
            // 1200/30*3 = 120 divided by 1200/300 = 4, so ±30 lines. A longer drag allows a wider
            // range.
            int y_bound = TerminalView.this.now_height / TerminalView.this.text_height * 3
                    / Math.max(1, TerminalView.this.now_height / Math.max(1, Math.min(height, TerminalView.this.now_height)));

            // Velocities are negated so an upward swipe gives a positive y, which run turns into
            // scrollDown calls.
            scroller.fling(0, 0, -dX, -dY, 0, 0, -y_bound, y_bound);
            lastY = 0;
            post(this);
        }

        public void stop() {
            scroller.forceFinished(true);
        }

        @Override
        public void run() {
            if(tdata == null) {
                return;
            }

            if (scroller.isFinished()) {
                return;
            }

            // computeScrollOffset advances the scroller to the current time; while it is still
            // moving the run is reposted every 10 ms.
            boolean moving = scroller.computeScrollOffset();
            int currentY = scroller.getCurrY();
            while(lastY < currentY) {
                tdata.scrollDown();
                lastY++;
            }
            while(lastY > currentY) {
                tdata.scrollUp();
                lastY--;
            }
            invalidate();
            if (moving) {
                postDelayed(this, 10);
            }
        }
    }

    /**
     * Each constructor stores the context before init, because init's handler and painter use it.
     * Any session data is stored first too, so configure_painter can configure it.
     */
    public TerminalView(Context context) {
        super(context);

        this.context = context;
        this.view = this;

        init();
    }

    public TerminalView(Context context, TerminalSession src) {
        super(context);

        this.context = context;
        this.tclient = src.termclient;
        this.tdata = src.tdata;
        this.view = this;

        init();
    }

    public TerminalView(Context context, TerminalData data, TerminalClient client) {
        super(context);

        this.context = context;
        this.tclient = client;
        this.tdata = data;
        this.view = this;

        init();
    }
}
