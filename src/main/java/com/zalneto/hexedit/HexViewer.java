/*
 * Shows a window of the current buffer as rows of byte cells (hex, decimal or octal), with row
 * addresses and a decoded text column, and handles scrolling, selection and fling input on the
 * HexDraw view it is bound to. The buffer (a HexVals) carries the shared state: top-of-screen
 * offset NOW_POS, start of the read window NOW_POS_R, selection bounds and slider position. Each
 * input handler changes that state and then calls viewer(). viewer() reads a block around NOW_POS
 * into READ_BUFFER when needed, fills the address, text and cell arrays on three threads, and
 * passes them to HEX.paint. Call set_view() before view(), show_tab() or any input handler,
 * because those dereference HEX and the arrays that its onConfigure callback allocates.
 */
package com.zalneto.hexedit;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;
import android.widget.Toast;
import com.zalneto.hexedit.errors.Errors;

import java.util.ArrayList;
import java.util.Arrays;

// интерфейс работы с видом
public class HexViewer
{
	// контекст
	private Context context;
	// интерфейс работы с буфером
	private HexVals now_vals = null;
	// параметры экрана
	private int view_w_col = 0;
	private int view_h_col = 0;
	private int dp_x = 0;
	private int dp_y = 0;
	// из слайдера
	private boolean FROM_USER = false;
	
	/**
	 * The context must be an Activity, since it is cast to one to reach the main looper; the
	 * slider hide timer runs on that looper.
	 */
	public HexViewer(Context context)
	{
		this.context = context;
		slider_handler = new Handler(((Activity)context).getMainLooper());
		mSettings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		configure();
	}
	
	// перейти
	public void go_to(long pos)
	{
		// Aligns the offset down to the start of its row and clamps it at zero. For example, pos
		// 100 with 16 columns gives 96. Needs a configured grid, since the remainder divides by
		// the column count.
		now_vals.NOW_POS = pos;
		now_vals.NOW_POS -= now_vals.NOW_POS % view_w_col;
		if(now_vals.NOW_POS < 0) now_vals.NOW_POS = 0;
		viewer();
	}
	
	// установить выделение
	public boolean select_set(boolean select, long start, long stop)
	{
		// Stores the range low-to-high whatever order start and stop arrive in, then redraws and
		// notifies the listener. Returns true only when the on/off state of the selection differs
		// from before.
		boolean select_change = select != now_vals.CHANGE;
		now_vals.CHANGE = select;
		now_vals.START_CHANGE = Math.min(start, stop);
		now_vals.STOP_CHANGE = Math.max(start, stop);
		viewer();
		selectListener.onSelect(select, start, stop);
		return select_change ? true : false;
	}

	// настройки просмотра данных
	private SharedPreferences mSettings;
	private final int SLIDER_TM = 1000;
	// неограниченный размер
	private final long UNLIMITED_SIZE = Long.MAX_VALUE;
	// минимальный сдвиг слайдера для перерисовки
	private int SLIDER_STEP = 2;
	
	// настройка просмотра
	public void configure()
	{
		// масштаб перемещения слайдера
		SLIDER_STEP = Utils.dp_to_px(context, 1);

		// параметры
		optimize_text = mSettings.getBoolean("text_optimize", true);
		display_addrs = mSettings.getBoolean("display_addrs", true);
		display_text = mSettings.getBoolean("display_text", true);
		mode_dec_hex = mSettings.getInt("view_dec_hex", 0);
		
		// Index 0 maps to 4-byte addresses and 1 to 8-byte addresses; any other value keeps the
		// previous length. onConfigure later overwrites addr_len with the view's own value.
		switch((mSettings.getInt("addr_len", 0)))
		{
			case 0:
				addr_len = 4;
				break;
			case 1:
				addr_len = 8;
				break;
		}
		
		// Only theme indexes 0 and 1 set colours; for any other index the colour fields keep their
		// previous values.
		switch(HexStaticVals.theme)
		{
			case 0:
				std_color = 0xffffff;
				change_color = 0xff00ffff;
				edited_color = 0xffff0000;
				compare_not_match_color = 0xffd15fee;
				hex_color = 0xff000000;
				hex_pale_color = Color.rgb(129, 125, 125);
				break;
			case 1:
				hex_color = Color.rgb(186, 186, 186);
				hex_pale_color = Color.rgb(129, 125, 125);
				std_color = 0xffffff;
				change_color = 0xff0000cd;
				edited_color = 0xff8b0000;
				compare_not_match_color = 0xff551a8b;
				break;
		}
	}
	
	// последжее значение для движения пальцем
	private long STOP_CHANGE_OLD = 0;
	// перемещение выделения
	private boolean MOTION_CHANGE = false;
	
	// вид, дата-сет для просмотра данных
	private HexDraw HEX;
	
	// жест нажатия, перемищения и тп
	private GestureDetector gestureDetector;
	private Flinger flinger;
	
	// поймали слайдер в точке
	private int in_slider_y;
	
	// событие при выделении
	public static interface OnSelectListener
	{
		public void onSelect(boolean select, long start, long stop);
	}
	
	private OnSelectListener selectListener;
	
	// об изменении данных 
	public static interface OnRadyListener
	{
		public void onRady();
	}
	
	private OnRadyListener radyListener;
	
	// нажатие клавишь
	public void keyboardEnter(int keyCode, KeyEvent event)
	{
		// Only the four D-pad keys are handled; every other key returns without touching state.
		if(keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT && keyCode != KeyEvent.KEYCODE_DPAD_LEFT) return;
		// With no selection the cursor starts near the middle of the screen: NOW_POS + w*h/2 - w/2
		// - 1. For example, 16 columns and 20 rows give NOW_POS + 151.
		if(!now_vals.CHANGE) now_vals.START_CHANGE = now_vals.NOW_POS + view_w_col * view_h_col / 2 - view_w_col / 2 - 1;
		// With Shift, Up and Left pull the start back (by a row or one byte, never below zero),
		// while Down and Right push the stop forward. UP records which end moved so that end is
		// kept on screen.
		if(event.isShiftPressed())
		{
			// выделять
			boolean UP = false;
			switch(keyCode)
			{
				case KeyEvent.KEYCODE_DPAD_UP:
					UP = true;
					now_vals.CHANGE = true;
					if(now_vals.START_CHANGE >= view_w_col) now_vals.START_CHANGE -= view_w_col;
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					now_vals.CHANGE = true;
					now_vals.STOP_CHANGE += view_w_col;
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					UP = true;
					now_vals.CHANGE = true;
					if(now_vals.START_CHANGE >= 1) now_vals.START_CHANGE -= 1;
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					now_vals.CHANGE = true;
					now_vals.STOP_CHANGE += 1;
					break;
			}
			
			// Moving one end past the other swaps them so START_CHANGE stays the lower bound.
			if(now_vals.STOP_CHANGE < now_vals.START_CHANGE)
			{
				long tmp = now_vals.START_CHANGE;
				now_vals.START_CHANGE = now_vals.STOP_CHANGE;
				now_vals.STOP_CHANGE = tmp;
			}
			
			// виден?
			if(UP == true)
			{
				// Scrolls by at most one row per key press: forward when the moved end falls past
				// the last visible cell, back when it sits above the top row.
				if(now_vals.START_CHANGE - now_vals.NOW_POS >= view_w_col * view_h_col) now_vals.NOW_POS += view_w_col;
				else if(now_vals.START_CHANGE < now_vals.NOW_POS) now_vals.NOW_POS -= view_w_col;
			}
			else
			{
				if(now_vals.STOP_CHANGE - now_vals.NOW_POS >= view_w_col * view_h_col) now_vals.NOW_POS += view_w_col;
				else if(now_vals.STOP_CHANGE < now_vals.NOW_POS) now_vals.NOW_POS -= view_w_col;
			}
		}
		else
		{
			// Without Shift the key moves a single-byte cursor: START_CHANGE moves and STOP_CHANGE
			// collapses onto it below.
			switch(keyCode)
			{
				case KeyEvent.KEYCODE_DPAD_UP:
					now_vals.CHANGE = true;
					if(now_vals.START_CHANGE >= view_w_col) now_vals.START_CHANGE -= view_w_col;
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					now_vals.CHANGE = true;
					now_vals.START_CHANGE += view_w_col;
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					now_vals.CHANGE = true;
					if(now_vals.START_CHANGE >= 1) now_vals.START_CHANGE -= 1;
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					now_vals.CHANGE = true;
					now_vals.START_CHANGE += 1;
					break;
			}
			now_vals.STOP_CHANGE = now_vals.START_CHANGE;
			if(now_vals.START_CHANGE - now_vals.NOW_POS >= view_w_col * view_h_col) now_vals.NOW_POS += view_w_col;
			else if(now_vals.START_CHANGE < now_vals.NOW_POS) now_vals.NOW_POS -= view_w_col;
		}
		
		viewer();
		on_select(true, now_vals.START_CHANGE, now_vals.STOP_CHANGE);
	}
	
	public void setOnRadyListener(OnRadyListener listener)
	{
		radyListener = listener;
	}
	
	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener()
	{
		@Override
		public boolean onDown(MotionEvent event)
		{
			// A new touch stops any running fling and records the finger Y that row scrolling in
			// onScroll measures from.
			flinger.stop();
			oldY = event.getY();
			
			// in_slider_y is -1 when the touch is outside the slider; otherwise onScroll subtracts
			// it from the finger Y to place the slider.
			in_slider_y = HEX.in_slider((int)event.getX(), (int)event.getY());
			return true;
		}
		@Override public void onShowPress(MotionEvent event){}
		@Override
		public boolean onSingleTapUp(MotionEvent event)
		{
			// is_selected gives the cell index counted from the top-left of the screen, or -1
			// outside the cells. A tap turns it into a one-byte selection at that file offset.
			long is_sel = HEX.is_selected((int)event.getX(), (int)event.getY());
			if(is_sel != -1)
			{
				now_vals.CHANGE = true;
				now_vals.START_CHANGE = now_vals.NOW_POS + is_sel;
				now_vals.STOP_CHANGE = now_vals.START_CHANGE;
				viewer();
				on_select(true, now_vals.START_CHANGE, now_vals.STOP_CHANGE);
			}
			return true;
		}
		@Override
		public void onLongPress(MotionEvent event)
		{
			// A long press on a cell enters drag-select mode. From then until the finger lifts,
			// onTouchListener handles moves itself instead of passing them to the gesture
			// detector. The label starts at "1", the count of selected bytes.
			long ch = HEX.is_selected((int)event.getX(), (int)event.getY());
			if(ch != -1)
			{
				MOTION_CHANGE = true;
				now_vals.CHANGE = true;
				now_vals.START_CHANGE = now_vals.NOW_POS + ch;
				now_vals.STOP_CHANGE = now_vals.START_CHANGE;
				label_text = "1";
				label_show = true;
				viewer();
				on_select(true, now_vals.START_CHANGE, now_vals.STOP_CHANGE);
			}
		}
		@Override
		public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY)
		{
			// Dragging the slider maps its pixel position to a file offset; outside the slider the
			// drag scrolls rows.
			if(in_slider_y != -1)
			{
				long NPO = now_vals.NOW_POS;
				
				// FROM_USER stops view_slider from recomputing SLIDER_POS from NOW_POS, so the
				// thumb stays under the finger instead of snapping to the row-aligned value.
				FROM_USER = true;
				
				now_vals.SLIDER_POS = (int)(event2.getY() - in_slider_y);
				if(now_vals.SLIDER_POS < 0) now_vals.SLIDER_POS = 0; // нижняя граница
				// Near the bottom the view jumps to the last row. Size 100 with 16 columns sets
				// 100, which the alignment below turns into 96; size 96 gives 96 - 16 = 80.
				if(now_vals.SLIDER_POS >= slider_max - 1)
				{
					now_vals.SLIDER_POS = slider_max;
					if(now_vals.FILE_SIZE % view_w_col != 0) now_vals.NOW_POS = now_vals.FILE_SIZE;
					else now_vals.NOW_POS = now_vals.FILE_SIZE - view_w_col;
				}
				else
				{
					// по байтам
					now_vals.NOW_POS = (now_vals.FILE_SIZE * now_vals.SLIDER_POS / slider_max);
				}
				
				// Before this line the proportional branch gives size*pos/max, for example
				// 1000*50/500 = 100. Aligning to 16 columns gives 96.
				now_vals.NOW_POS -= now_vals.NOW_POS % view_w_col;
				
				// When the row did not change, the view only repaints once the thumb has moved
				// more than SLIDER_STEP pixels from where it was last drawn. This avoids
				// rebuilding all cells for sub-row movement.
				if(NPO != now_vals.NOW_POS) viewer();
				else
				{
					if(Math.abs(now_vals.SLIDER_POS - slider_paint_pos) > SLIDER_STEP) repaint();
				}
				
				FROM_USER = false;
			}
			else
			{
				// Each time the finger moves more than one cell height from the last recorded Y,
				// the view moves exactly one row. Moving the finger up advances into the file, and
				// the top is never moved back past offset zero.
				if(Math.abs(oldY - event2.getY()) > dp_y)
				{
					if(oldY > event2.getY()) now_vals.NOW_POS += view_w_col;
					else if(now_vals.NOW_POS != 0) now_vals.NOW_POS -= view_w_col;
					oldY = event2.getY();
					viewer();
				}
			}
			return true;
		}
		@Override
		public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY)
		{
			// определение параметров
			if(Math.abs(velocityY) > 2000)
			{
				// Only flings faster than 2000 px/s vertically start inertia. The vertical gesture
				// length is passed on so the fling range can scale with it.
				if(in_slider_y != -1)
				{
					flinger.flingSlider((int)Math.abs(event1.getY() - event2.getY()), velocityX, velocityY);
				}
				else flinger.fling((int)Math.abs(event1.getY() - event2.getY()), velocityX, velocityY);
			}
			return true;
		}
	};
	
	private View.OnTouchListener onTouchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View p1, MotionEvent event)
		{
			// In drag-select mode every event stays here, so scrolls and taps are not recognised
			// until ACTION_UP or ACTION_CANCEL clears the mode and hides the count label.
			if(MOTION_CHANGE == true)
			{
				/* ДВИЖЕНИЕ */
				switch(event.getAction())
				{
					// отпустили
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						MOTION_CHANGE = false;
						if(label_show == true)
						{
							label_show = false;
							viewer();
						}
						break;
					// двинули
					case MotionEvent.ACTION_MOVE:
						// The selection end follows the finger only over cells inside the file. A
						// finger in the bottom row scrolls down one row per move event, and in the
						// top row scrolls up one row.
						long is_sel = HEX.is_selected((int)event.getX(), (int)event.getY());
						if(is_sel != -1)
						{
							if(now_vals.NOW_POS + is_sel < now_vals.FILE_SIZE)
							{
								// прокрутка у края экрана
								if(is_sel >= view_w_col * (view_h_col - 1)) now_vals.NOW_POS += view_w_col;
								if(is_sel < view_w_col && now_vals.NOW_POS != 0) now_vals.NOW_POS -= view_w_col;
								
								now_vals.STOP_CHANGE = now_vals.NOW_POS + is_sel;
								// Redraws and notifies only when the end byte actually changed,
								// since move events arrive far more often than the finger crosses
								// cells.
								if(STOP_CHANGE_OLD != now_vals.STOP_CHANGE)
								{
									label_show = true;
									// The label shows the inclusive byte count. For example, start
									// 10 and stop 4 give |4-10|+1 = 7.
									label_text = Long.toString(Math.abs(now_vals.STOP_CHANGE - now_vals.START_CHANGE) + 1);
									viewer();
									// START and STOP may be stored in reverse order during a drag;
									// the listener always receives them low-to-high.
									on_select(true, Math.min(now_vals.START_CHANGE, now_vals.STOP_CHANGE), Math.max(now_vals.START_CHANGE, now_vals.STOP_CHANGE));
								}
								STOP_CHANGE_OLD = now_vals.STOP_CHANGE;
							}
						}
						break;
				}
				return true;
			}
			else return gestureDetector.onTouchEvent(event);
		}
	};
	
	// новый буфер для чтения
	public HexVals new_tab(String path)
	{
		// Returns the new buffer without making it current; show_tab or set_tab does that.
		HexVals new_vals = new HexValsEdit(path);
		// Each callback may arrive off the UI thread, so all of them post their work to it with
		// runOnUiThread before touching the view.
		new_vals.setOnUpdateListener(new HexVals.OnUpdateListener(){
			// данные буфера обновились
			@Override
			public void onUpdate()
			{
				((Activity)context).runOnUiThread(new Runnable() {
					public void run()
					{
						// Setting NOW_POS_OLD to -1 makes the next viewer() call reread, because
						// the bytes under the current position may have changed.
						NOW_POS_OLD = -1;
						if(HEX.CONFIGURED) viewer();
					}
				});
			}

			@Override
			public void onOpen(Object tab, boolean initialized)
			{
				// An open only triggers a redraw when it finished initialising and the opened
				// buffer is still the one on screen.
				if(initialized && tab == now_vals)
				{
					((Activity)context).runOnUiThread(new Runnable() {
						public void run()
						{
							NOW_POS_OLD = -1;
							if(HEX.CONFIGURED) viewer();
						}
					});
				}
			}
			
			@Override
			public void onInitFailed(final String path, final int errno)
			{
				((Activity)context).runOnUiThread(new Runnable(){
					public void run()
					{
						String msg = "Error: can not open " + Utils.get_file_name(path) + "\n" + Errors.get_error_string(errno);
						InfoDialog info = new InfoDialog(context, msg, true);
						info.show();
					}
				});
			}
		});
		// init() runs only after the listener is attached, so any callback init raises has a
		// receiver.
		new_vals.init();
		return new_vals;
	}

	// установка текущего буффера
	public void set_tab(HexVals tab)
	{
		// Switches buffers and reports the buffer's stored selection to the listener. It does not
		// redraw; show_tab does.
		now_vals = tab;
		on_select(now_vals.CHANGE, now_vals.START_CHANGE, now_vals.STOP_CHANGE);
	}
	
	// инициализация
	public void view()
	{
		// With no buffer an empty HexValsEdit is shown. Forcing NOW_POS_OLD to -1 makes viewer()
		// read instead of trusting READ_BUFFER from the previous buffer.
		if(now_vals == null) now_vals = new HexValsEdit();
		NOW_POS_OLD = -1;
		if(HEX.CONFIGURED) viewer();
	}
	
	private void on_select(final boolean select, final long start, final long stop)
	{
		try
		{
			// Exceptions thrown by the listener are swallowed so a failing listener cannot
			// interrupt drawing or input handling.
			if(selectListener != null) selectListener.onSelect(select, start, stop);
		}catch(Exception e){}
	}
	
	public void setOnSelectListener(OnSelectListener listener)
	{
		selectListener = listener;
	}
	
	public void show_tab(HexVals tab)
	{
		// A null tab falls back to view(), which shows an empty buffer.
		if(tab == null)
		{
			now_vals = null;
			view();
		}
		else
		{
			set_tab(tab);
			// чтение и тп
			if(HEX.CONFIGURED)
			{
				// Adjusts the new buffer's saved position to the current grid, which may differ
				// from when it was saved. It steps back a row when the position lies within the
				// last screenful and aligns it to the row width.
				if(now_vals.NOW_POS > now_vals.FILE_SIZE - view_w_col * (view_h_col - 1)) now_vals.NOW_POS -= view_w_col;
				if(now_vals.NOW_POS > view_w_col) now_vals.NOW_POS -= now_vals.NOW_POS % view_w_col;
				// A file shorter than h-1 rows is always shown from offset zero. For example, with
				// 16 columns and 20 rows that means under 304 bytes.
				if(now_vals.FILE_SIZE < view_w_col * (view_h_col - 1)) now_vals.NOW_POS = 0;
	
				NOW_POS_OLD = -1;
				
				// старт
				if(HEX.CONFIGURED) viewer();
			}
		}
	}
	
	// установка обработчков
	public void set_view(HexDraw hexDraw)
	{
		HEX = hexDraw;
		
		HEX.setOnConfigureListener(new HexDraw.OnConfigureListener()
		{
			@Override
			public void onDestroy()
			{
				// Stops the fling when the view goes away so its runnable stops moving the
				// position.
				if(flinger != null) flinger.stop();
			}
			
			@Override
			public void onConfigure()
			{
				// Runs whenever the view measures its grid. Everything that depends on the column
				// and row counts is rebuilt here, including the address length.
				view_w_col = HEX.get_w_col();
				view_h_col = HEX.get_h_col();
				dp_x = HEX.get_cell_width();
				dp_y = HEX.get_cell_height();
				slider_max = HEX.get_slider_max();
				addr_len = HEX.get_addr_len();
				
				// The cell arrays hold one entry per visible cell (w*h); the address and text
				// arrays hold one entry per row.
				hex_bkg_color = new int[view_w_col * view_h_col];
				hex_bkg_ch_color = new int[view_w_col * view_h_col];
				hex_txt_color = new int[view_w_col * view_h_col];
				hex_lines = new String[view_w_col * view_h_col];
				addr_lines = new String[view_h_col];
				ascii_lines = new String[view_h_col];
				// Text backgrounds are per character. With 2-byte encodings there are half as many
				// as cells, for example 16*20/2 = 160.
				ascii_bkg_color = new int[view_w_col * view_h_col / Encoding.encoding_bytes];

				// показать текущую вкладку
				show_tab(now_vals);
			}
		});
		
		// gesture обработчики
		flinger = new Flinger(context);
		// Gesture and fling objects exist only after set_view. Touch input arriving earlier would
		// have no handler.
		gestureDetector = new GestureDetector(context, gestureListener);
		HEX.setOnTouchListener(onTouchListener);
	}
	
	// буфера чтения
	private final int READ_BYTES = 2048 * 16;
	/**
	 * A 32 KiB window of the file. view_hex, view_ascii and view_utf8 index into it at NOW_POS -
	 * NOW_POS_R.
	 */
	private byte[] READ_BUFFER = new byte[READ_BYTES];
	private int READ_LENGTH = 0;
	
	// прошлая позиция отображения
	private long NOW_POS_OLD = -1;
	
	/**
	 * READ_SUCCESS is cleared first, so any early return (busy buffer, file not open) leaves it
	 * false and the next viewer() call tries again.
	 */
	private void reader()
	{
		READ_SUCCESS = false;
		
		// что бы за край ничего не прочитать
		if(READ_BYTES >= view_w_col * view_h_col * 2)
		{
			// When the buffer holds at least two screens, the window starts half a buffer before
			// the top so short scrolls back need no reread. For example, NOW_POS 20000 gives
			// NOW_POS_R 20000 - 16384 = 3616; near the file start it clamps to 0.
			now_vals.NOW_POS_R = now_vals.NOW_POS - READ_BYTES / 2;
			if(now_vals.NOW_POS_R < 0) now_vals.NOW_POS_R = 0;
		}
		else now_vals.NOW_POS_R = now_vals.NOW_POS;
		
		// A nonzero STATE skips the read. Only a positive value shows the busy toast; a negative
		// one returns silently.
		if(now_vals.STATE != 0)
		{
			// busy
			if(now_vals.STATE > 0)
			{
				Toast.makeText(context, "Reader is busy", Toast.LENGTH_SHORT).show();
			}
			return;
		}
		if(now_vals.isFileOpened())
		{
			// читаем
			int read_stat = now_vals.read(READ_BUFFER, now_vals.NOW_POS_R, READ_BYTES);
			
			// ошибака
			if(read_stat < 0)
			{
				// чистим
				Arrays.fill(READ_BUFFER, (byte)0);
				// вывод ошибки чтения
				InfoDialog info = new InfoDialog(context, "Read failed\n" + Errors.get_error_string(read_stat), true);
				info.show();
			}
			else READ_SUCCESS = true;
		}
	}

	// максимальная позиция слайдера
	private int slider_max;
	// позиция последней отрисовки слайдера
	private int slider_paint_pos = 0;
	// длина адреса в байтах
	private int addr_len = 4;
	// готов ли массив
	private boolean READ_SUCCESS = false;
	
	private void repaint()
	{
		// Records where the thumb was drawn; onScroll compares against it to decide whether a
		// repaint is worth doing.
		HEX.paint(addr_lines, hex_lines, ascii_lines, ascii_bkg_color, hex_txt_color, hex_bkg_color, hex_bkg_ch_color, slider_show, now_vals.SLIDER_POS, label_show, label_text, change_color);
		slider_paint_pos = now_vals.SLIDER_POS;
	}
	
	private void viewer()
	{
		// Nothing is drawn until a buffer is set.
		if(now_vals == null) return;
		
		// коррекция
		if(now_vals.NOW_POS < 0)
		{
			now_vals.NOW_POS = 0;
			now_vals.NOW_POS_R = 0;
			NOW_POS_OLD = -1;
		}
		
		// размер файла меньше буфера?
		long prom = now_vals.FILE_SIZE - now_vals.NOW_POS;
		// READ_LENGTH is the count of real bytes on screen: a full screen, the remaining tail, or
		// 0 past the end. For example, size 100, NOW_POS 96 and 320 cells give 4.
		if(prom > view_h_col * view_w_col) READ_LENGTH = view_h_col * view_w_col;
		else if(prom < 0) READ_LENGTH = 0;
		else READ_LENGTH = (int)prom;
		
		// читаем?
		if(now_vals.NOW_POS != NOW_POS_OLD)
		{
			// Reads are skipped when the new screen still falls inside the current window. A
			// forced redraw (NOW_POS_OLD -1) or a failed last read always rereads.
			if(NOW_POS_OLD == -1) reader();
			else if(READ_SUCCESS == false) reader();
			else if(NOW_POS_OLD < now_vals.NOW_POS)
			{
				// Moving down rereads once the screen's last cell would lie past the window end
				// NOW_POS_R + READ_BYTES.
				if(now_vals.NOW_POS_R + READ_BYTES < Math.max(now_vals.NOW_POS + view_w_col * view_h_col, now_vals.NOW_POS)) reader();
			}
			else if(NOW_POS_OLD > now_vals.NOW_POS)
			{
				// Moving up rereads once the top comes within one screen of the window start,
				// unless the window already starts at offset 0.
				if(Math.max(now_vals.NOW_POS_R, now_vals.NOW_POS_R + view_w_col * view_h_col) > now_vals.NOW_POS && now_vals.NOW_POS_R != 0) reader();
			}
		}
		
		// для сравнения
		if(now_vals.COMPARE_MODE)
		{
			// Keeps the compared buffer on the same offset and window so per-byte mismatch checks
			// line up with the cells shown.
			now_vals.compare_vals.NOW_POS = now_vals.NOW_POS;
			now_vals.compare_vals.NOW_POS_R = now_vals.NOW_POS_R;
		}
		
		if(READ_SUCCESS == false)
		{
		}
		
		// потоки для ascii, hex и адресов
		Thread addrs_ = new Thread(new Runnable() {public void run(){view_addrs();}});
		// The three fillers write to separate arrays and only read READ_BUFFER and now_vals, so
		// they run in parallel. A disabled column's thread is not started, and its arrays keep
		// their old content.
		Thread ascii_ = new Thread(new Runnable() {public void run(){view_ascii();}});
		Thread hex_ = new Thread(new Runnable() {public void run(){view_hex();}});
		
		// выполняем
		if(display_addrs == true) addrs_.start();
		if(display_text == true) ascii_.start();
		hex_.start();
		// All workers are joined before painting, so paint always sees complete arrays and
		// viewer() blocks its caller until then.
		if(display_addrs == true) try{addrs_.join();}catch(InterruptedException e){}
		if(display_text == true) try{ascii_.join();}catch(InterruptedException e){}
		try{hex_.join();}catch(InterruptedException e){}
		
		// слайдер
		view_slider();
		// переотрисовка
		repaint();
		
		// для сравнения
		NOW_POS_OLD = now_vals.NOW_POS;
	}
	
	// показать слайдер
	private boolean slider_show = false;
	
	// хэндлер слайдера
	private Handler slider_handler;
	
	private void view_slider()
	{
		// The slider appears only for files of known size that fill at least one screen.
		if(now_vals.FILE_SIZE != UNLIMITED_SIZE && now_vals.FILE_SIZE >= view_w_col * view_h_col)
		{
			long del = now_vals.FILE_SIZE - view_w_col;
			if(del == 0) del = 1;
			// Position is proportional to the top row. With slider_max 500, size 1016 and 16
			// columns, del is 1000, so NOW_POS 400 gives 200. The del guard avoids a zero divisor.
			if(FROM_USER != true) now_vals.SLIDER_POS = (int)((slider_max * now_vals.NOW_POS) / del);
			if(now_vals.SLIDER_POS > slider_max) now_vals.SLIDER_POS = slider_max;
			slider_paint_pos = now_vals.SLIDER_POS;
			
			// Cancelling pending callbacks restarts the timer, so the slider hides one second
			// after the last redraw rather than after the first.
			slider_handler.removeCallbacksAndMessages(null);
			slider_handler.postDelayed(new Runnable(){
				@Override
				public void run()
				{
					slider_show = false;
					repaint();
				}
			}, 1000);
			slider_show = true;
		}
	}
	
	// отображать
	private boolean display_addrs = true;
	private boolean display_text = true;
	
	// hex color && write color
	private int hex_bkg_color[];
	private int hex_bkg_ch_color[];
	private int hex_txt_color[];
	private String hex_lines[];
	private int std_color, change_color, edited_color, compare_not_match_color, hex_color, hex_pale_color;
	
	// режим отображения значений (hex, dec, oct)
	private int mode_dec_hex = 1;
	// показать hex
	private void view_hex()
	{
		// каждый байт
		int i = 0;
		// Fills one cell per real byte on screen. A later colour overrides an earlier one: edited
		// beats compare mismatch, and selection beats both.
		for(i = 0; i < READ_LENGTH; i++)
		{
			hex_bkg_color[i] = std_color;
			hex_bkg_ch_color[i] = std_color;
			
			// если отличается
			if(now_vals.is_not_match_compare(now_vals.NOW_POS + i)) hex_bkg_color[i] = compare_not_match_color;
			if(now_vals.is_edited(now_vals.NOW_POS + i)) hex_bkg_color[i] = edited_color;
			
			// пишим hex или др числовой char
			switch(mode_dec_hex)
			{
				// Mode 0 gives two hex digits, mode 1 gives three decimal digits and mode 2 gives
				// three octal digits.
				case 0:
					// The byte for screen cell i sits at NOW_POS - NOW_POS_R + i in the window.
					// With NOW_POS_R 3616 and NOW_POS 20000, cell 0 is index 16384.
					hex_lines[i] = to_hex_char(READ_BUFFER[(int)(now_vals.NOW_POS - now_vals.NOW_POS_R + i)]);
					break;
				case 1:
					hex_lines[i] = to_dec_oct_char(READ_BUFFER[(int)(now_vals.NOW_POS - now_vals.NOW_POS_R + i)], 10);
					break;
				case 2:
					hex_lines[i] = to_dec_oct_char(READ_BUFFER[(int)(now_vals.NOW_POS - now_vals.NOW_POS_R + i)], 8);
					break;
			}
			hex_txt_color[i] = hex_color;
			
			if(now_vals.CHANGE == true)
			{
				long START_CHANGE = Math.min(now_vals.START_CHANGE, now_vals.STOP_CHANGE);
				long STOP_CHANGE = Math.max(now_vals.START_CHANGE, now_vals.STOP_CHANGE);
				
				// выделен?
				if(now_vals.NOW_POS + i < START_CHANGE || now_vals.NOW_POS + i > STOP_CHANGE) continue;
				// Every selected byte gets the selection background. hex_bkg_ch_color gets it for
				// all but the last selected byte.
				hex_bkg_color[i] = change_color;
				if(now_vals.NOW_POS + i != STOP_CHANGE) hex_bkg_ch_color[i] = change_color;
			}
		}

		// хвост заполнения
		for(;i < view_h_col * view_w_col; i++)
		{
			// Cells past the end of data show pale zero placeholders of the mode's width. They can
			// still carry selection colour, since the cursor may move past the end.
			hex_bkg_color[i] = std_color;
			hex_bkg_ch_color[i] = std_color;
			hex_txt_color[i] = hex_pale_color;
			if(mode_dec_hex == 0) hex_lines[i] = "00";
			else hex_lines[i] = "000";
			
			if(now_vals.CHANGE == true)
			{
				long START_CHANGE = Math.min(now_vals.START_CHANGE, now_vals.STOP_CHANGE);
				long STOP_CHANGE = Math.max(now_vals.START_CHANGE, now_vals.STOP_CHANGE);
				
				// выделен?
				if(now_vals.NOW_POS + i < START_CHANGE || now_vals.NOW_POS + i > STOP_CHANGE) continue;
				hex_bkg_color[i] = change_color;
				if(now_vals.NOW_POS + i != STOP_CHANGE) hex_bkg_ch_color[i] = change_color;
			}
		}
	}
	
	// оптимизировать текст
	private boolean optimize_text = true;
	// ascii color && write color
	private String[] addr_lines;
	private String[] ascii_lines;
	private int[] ascii_bkg_color;
	
	// показать ascii
	private void view_ascii()
	{
		// фон по умолчанию
		Arrays.fill(ascii_bkg_color, std_color);
		
		// UTF-8 uses its own variable-length decoder. Other charsets decode the on-screen bytes as
		// one string, with each char standing for Encoding.encoding_bytes bytes.
		if(Encoding.charset.equals("UTF-8")) view_utf8();
		else
		{
			// суб-буфер
			String buff = Encoding.getString(READ_BUFFER, (int) (now_vals.NOW_POS - now_vals.NOW_POS_R), READ_LENGTH);
			String ascii = "";
			
			// каждый на экране
			long i = 0, j = 0;
			long max = buff.length();
			// Stops at the end of the file or the decoded string, whichever comes first. The file
			// offset of char i is NOW_POS + i*encoding_bytes.
			for(i = 0; now_vals.NOW_POS + i * Encoding.encoding_bytes < now_vals.FILE_SIZE && i < max; i++)
			{
				char New = buff.charAt((int) i);
				if(optimize_text == true)
				{
					// With optimisation only printable ASCII 0x20-0x7E and the Cyrillic letters
					// U+0410-U+044F pass, and everything else becomes '.'. Without it, only
					// control characters up to 0x1F are replaced, by spaces.
					if((New < 0x20 || New > 0x7e) && (New < 0x0430 || New > 0x044f) && (New < 0x0410 || New > 0x042f)) New = '.';
				}
				else if(New <= 0x1f) New = ' ';
				// A row is closed when it holds w/encoding_bytes chars, for example 8 chars for 16
				// columns of 2-byte text, or at the file's last char. It is padded with spaces to
				// that width, and rows after the data are set empty.
				ascii += New;
				
				// выделяем
				if(now_vals.CHANGE == true)
				{
					long START_CHANGE = Math.min(now_vals.START_CHANGE, now_vals.STOP_CHANGE);
					long STOP_CHANGE = Math.max(now_vals.START_CHANGE, now_vals.STOP_CHANGE);
					if(now_vals.NOW_POS + i * Encoding.encoding_bytes < START_CHANGE || now_vals.NOW_POS + i * Encoding.encoding_bytes > STOP_CHANGE)
					{
						ascii_bkg_color[(int)i] = std_color;
					}
					else ascii_bkg_color[(int)i] = change_color;
				}

				// ascii выровнять
				if((1 + i) % (view_w_col / Encoding.encoding_bytes) == 0 && i != 0 || now_vals.NOW_POS + i * Encoding.encoding_bytes >= now_vals.FILE_SIZE - Encoding.encoding_bytes)
				{
					// если буффер НЕ равен ширине экрана
					while(ascii.length() < view_w_col / Encoding.encoding_bytes) ascii += " ";
					// добавление
					ascii_lines[(int)j] = ascii;
					// инициализация
					ascii = "";
					j++;
				}
			}
			
			// обнуляем остальное
			for(;j < view_h_col; j++) ascii_lines[(int)j] = "";
			
		}
	}
	
	private int is_utf8(int NOW_POS)
	{
		// Returns the length of a well-formed UTF-8 sequence starting at this window index. Bytes
		// 0x00-0x7F give 1; for example, 0xD0 0xB0 gives 2. Continuation or malformed bytes give
		// 0.
		int textType = 0;
		byte currByte = READ_BUFFER[NOW_POS];
		
		// 11000000-11011111 начало двухбайтной последовательности
		// 10000000-10111111 байт следующий в двух байтной последовательности
		// 11100000-11101111 начало трехбайтной последовательности
		// 11110000-11110111 начало четырехбайтной последовательности
		// 10ХХХХХХ следующий байт
		if(currByte < 0)
		{
			// начало двухбайтной последовательности
			if((currByte & 0xE0) == 0xC0)
			{
				// Bounds are checked against the whole window, not READ_LENGTH, so a sequence may
				// take continuation bytes from past the visible cells.
				if (READ_BUFFER.length > NOW_POS + 1)
				{
					byte secondByte = READ_BUFFER[NOW_POS + 1];
					if ((secondByte & 0xC0) == 0x80)
					{
						textType = 2;
					}
				}
			}
			// при оптимизации текста длинные последовательности не показываются
			else if(!optimize_text)
			{
				// начало трехбайтной последовательности
				if ((currByte & 0xF0) == 0xE0)
				{
					if (READ_BUFFER.length > NOW_POS + 2)
					{
						byte secondByte = READ_BUFFER[NOW_POS + 1];
						byte thirdByte = READ_BUFFER[NOW_POS + 2];
						if ((secondByte & 0xC0) == 0x80 && (thirdByte & 0xC0) == 0x80)
						{
							textType = 3;
						}
					}
				}
				// начало четырехбайтной последовательности
				else if((currByte & 0xF8) == 0xF0)
				{
					if (READ_BUFFER.length > NOW_POS + 3)
					{
						byte secondByte = READ_BUFFER[NOW_POS + 1];
						byte thirdByte = READ_BUFFER[NOW_POS + 2];
						byte forthByte = READ_BUFFER[NOW_POS + 3];
						if ((secondByte & 0xC0) == 0x80 && (thirdByte & 0xC0) == 0x80 && (forthByte & 0xC0) == 0x80)
						{
							textType = 4;
						}
					}
				}
			}
		}
		else
		{
			// A signed byte that is not negative is 0x00-0x7F, a single-byte character.
			textType = 1;
		}
		return textType;
	}
	
	private void view_utf8()
	{
		// Decodes only valid sequences and remembers the screen offset where each began. Bytes
		// that start no sequence add nothing, so such rows come out shorter than the others.
		ArrayList<String> texts = new ArrayList<String>();
		ArrayList<Integer> start = new ArrayList<Integer>();
		// очистка строк
		int i = 0;
		for(i = 0; i < view_h_col; i++) ascii_lines[i] = "";
		
		// каждый на экране
		i = 0;
		while(now_vals.NOW_POS + i < now_vals.FILE_SIZE && i < READ_LENGTH)
		{
			// A zero length moves on by one byte, so the walk can resynchronise on the next lead
			// byte.
			int len = is_utf8((int) (now_vals.NOW_POS - now_vals.NOW_POS_R + i));
			if(len > 0)
			{
				texts.add(Encoding.getString(READ_BUFFER, (int) (now_vals.NOW_POS - now_vals.NOW_POS_R + i), len));
				start.add(Integer.valueOf((int) i));
				i += len;
			}
			else i++;
		}
		
		final int len = texts.size();
		for(i = 0; i < len; i++)
		{
			final int pos = start.get(i);
			// Each character goes to the row holding its first byte. A sequence crossing a row end
			// appears entirely on the earlier row.
			ascii_lines[pos / view_w_col] += texts.get(i);
		}
	}
	
	private void view_addrs()
	{
		/* Адреса */
		long i = 0;
		// Each address is the row start in hex, left-padded with zeros to addr_len*2 digits. For
		// example, with 4 bytes 0x1a0 becomes "000001a0".
		for(long NOW_POS_TMP = now_vals.NOW_POS; i < view_h_col; i++, NOW_POS_TMP += view_w_col)
		{
			String buff = Long.toHexString(NOW_POS_TMP);
			String buff2 = "";
			for(int e = 0; e < addr_len * 2 - buff.length(); e++)
			{
				buff2 += "0";
			}
			buff2 += buff;
			// Longer addresses keep only their low addr_len*2 digits. For example, 0x123456789
			// with 4 bytes shows "23456789".
			if(buff2.length() > addr_len * 2)
			{
				buff = "";
				int l = buff2.length();
				for(int g = l - addr_len * 2; g < l; g++)
				{
					buff += buff2.charAt(g);
				}
				buff2 = buff;
			}
			addr_lines[(int)i] = buff2;
		}
	}

	/**
	 * Masking each nibble with 0xf undoes sign extension of the byte, so -1 gives "ff".
	 */
	private String to_hex_char(byte value)
	{
		String hex = "0123456789abcdef";
		String out = "";
		out += hex.charAt((value >> 4) & 0xf);
		out += hex.charAt(value & 0xf);
		return out;
	}
	
	// десятичная/восьмеричная
	private String to_dec_oct_char(byte value, int base)
	{
		String out = "";
		// Masking with 0xff reads the byte as unsigned 0-255.
		String new_str = Integer.toString(value & 0xff, base);
		// Pads to three characters, enough for 255 in decimal and 377 in octal. For example, 7
		// becomes "007".
		int r = 3;
		int l = new_str.length();
		while(r-- > l) out += "0";
		return out + new_str;
	}
	
	
	// динамика
	private class Flinger implements Runnable
	{
		/**
		 * Drives inertia: a Scroller produces a decaying offset, and run(), posted on the main
		 * looper every 10 ms, turns each change in that offset into rows of movement.
		 */
		private Scroller scroller;
		private int lastY;
		private Handler handler;

		public Flinger(Context context)
		{
			handler = new Handler(context.getMainLooper());
			scroller = new Scroller(context);
		}
		
		// сдвигаем слайдер
		public void flingSlider(int distanceY, float velocityX, float velocityY)
		{
			// Roughly the row count of the file. For example, size 100 with 16 columns gives
			// (100+4)/16 = 6.
			int max = Math.max(1, (int)((now_vals.FILE_SIZE + now_vals.FILE_SIZE % view_w_col) / view_w_col));
			// Scales the fling bound by the share of the view height the gesture covered. For
			// example, with 6000 rows, height 1000 and a 250 px gesture, 1000/250 = 4 and the
			// bound is 1500 rows.
			int min = max / Math.max(1, HEX.get_height() / Math.max(1, Math.min(distanceY, HEX.get_height())));
			
			final float SCALE = 3f;
			
			scroller.fling(0, 0, (int)(velocityX * SCALE), (int)(velocityY * SCALE), 0, 0, -min, min);

			// When the Scroller would stop short of the bound, each unit it advances counts coof
			// rows so the total still nears the bound. For example, bound 1500 and final offset
			// 300 give 5.
			coof = Math.max(1, Math.abs(min / Math.max(1, Math.abs(scroller.getFinalY()))));
			lastY = 0;

			// The buffer in use at fling start; run() stops if another tab is shown meanwhile.
			valsAtStart = now_vals;
			handler.post(this);
		}
		
		// прокрутка данных
		private HexVals valsAtStart = null;
		private long coof = 0;
		public void fling(int distanceY, float velocityX, float velocityY)
		{
			// Content flings are bounded by three screens of rows, scaled by gesture length as
			// above.
			int max = view_h_col * 3;
			int min = max / Math.max(1, HEX.get_height() / Math.max(1, Math.min(distanceY, HEX.get_height())));
			
			final float SCALE = 0.75f;
			
			// Velocity is negated so an upward swipe moves forward into the file, matching row
			// scrolling. Slider flings keep the sign because moving the thumb down means moving
			// forward.
			scroller.fling(0, 0, -(int)(velocityX * SCALE), -(int)(velocityY * SCALE), 0, 0, -min, min);

			coof = Math.max(1, Math.abs(min / Math.max(1, Math.abs(scroller.getFinalY()))));
			lastY = 0;

			valsAtStart = now_vals;
			handler.post(this);
		}
		
		public void stop()
		{
			// Forcing the Scroller to finish makes the next run() return without reposting.
			scroller.forceFinished(true);
		}
		
		@Override
		public void run()
		{
			// сколько пальцем сдвигнули
			if(scroller.isFinished() || now_vals != valsAtStart) return;
			// Movement comes from the change in Scroller offset since the last frame, times coof
			// and the row width.
			boolean more = scroller.computeScrollOffset();
			int newY = scroller.getCurrY();
			
			// Start of the last row; max(0) covers an empty file.
			long last = Math.max(0, now_vals.FILE_SIZE - 1 - (now_vals.FILE_SIZE - 1) % view_w_col);
			// Returning without reposting ends the fling at the file's last row or its start.
			if((lastY < newY && now_vals.NOW_POS >= last) || (lastY > newY && now_vals.NOW_POS == 0)) return;

			if(lastY < newY)
			{
				// вниз по файлу
				now_vals.NOW_POS += view_w_col * (newY - lastY) * coof;
				// Clamp to the start of the last row, for example size 100 and w 16 gives 96, 96 gives 80.
				if(now_vals.NOW_POS > last) now_vals.NOW_POS = last;
			}
			else if(lastY > newY)
			{
				// вверх по файлу
				now_vals.NOW_POS -= view_w_col * (lastY - newY) * coof;
				if(now_vals.NOW_POS < 0) now_vals.NOW_POS = 0;
			}
			
			lastY = newY;
			viewer();
			// Reposts every 10 ms while the Scroller still reports motion.
			if(more) handler.postDelayed(this, 10);
		}
	}
	
	// нажатие
	private float oldY = 0;
	
	// текст
	private boolean label_show = false;
	/**
	 * Text of the overlay shown while drag-selecting: the count of selected bytes.
	 */
	private String label_text = "";
}
