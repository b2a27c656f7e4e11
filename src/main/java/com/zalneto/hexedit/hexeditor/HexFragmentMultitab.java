/*
 * Runs the hex editor as a multi-tab screen, one HexValsEdit per open file, and lists the tabs in
 * a left slide-out drawer. MyListAdapter owns the tab list and the current index. Its setTab
 * points the inherited now_vals at the chosen tab, sets the action-bar title, redraws the editor
 * and notifies the HexTabListener. Closing a tab first checks for unsaved changes on a worker
 * thread, then may ask the user to save or restore before the adapter drops the tab. Compare mode
 * pairs the current tab with another open tab and searches for differences on a worker thread,
 * selecting each hit.
 */
package com.zalneto.hexedit.hexeditor;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.zalneto.hexedit.HexStaticVals;
import com.zalneto.hexedit.MenuDialog;
import com.zalneto.hexedit.R;
import com.zalneto.hexedit.Utils;
import com.zalneto.hexedit.dialogs.DialogProgress;
import com.zalneto.hexedit.dialogs.MyDialogFragment;
import com.zalneto.hexedit.dialogs.TemplateProgressActivity;

import java.util.ArrayList;

/*
Фрагмент с выдвигающимся меню
Для каждой вкладки свой HexValsEdit
В меню список вкладок и кнопка открыть в файл-менеджере
*/
public class HexFragmentMultitab extends HexFragmentEditor
{
	
	/**
	 * Both ids are taken once per class load: this one is for the progress shown while a close
	 * checks for modifications, the next for save, restore and compare search.
	 */
	private static int progress_id_safeclose=DialogProgress.getID();
	private static int progress_id=DialogProgress.getID();
	private DrawerLayout myDrawerLayout;
	private ListView myDrawerList;
	private LinearLayout myDrawerPanel;
	private Button button1;
	private MyListAdapter adapter;
	private HexTabListener listener;
    private ActionBar actionBar;
	/*
	Показать\скрыть меню вкладок
	*/
	public void showDrawer()
	{
		// Toggles the drawer: opens it when closed, otherwise closes it.
		if (myDrawerLayout.isDrawerOpen(Gravity.LEFT) == false)
			myDrawerLayout.openDrawer(Gravity.LEFT);
		else myDrawerLayout.closeDrawer(Gravity.LEFT);
	}
	/*
	Без подтверждения о сохранении файлов
	*/
	public void closeAllTabs()
	{
		// Closes each tab's file without any save prompt; the adapter's list and current index are
		// left unchanged.
		int N=adapter.size();
		for (int i=0; i < N; i++)
		{
			adapter.get(i).vals.close();
		}
	}
	/*
	Закрыть все открытые файлы
	onclosed - вызвать когда все файлы закрыты
	*/
	public void safeCloseAllTabs(final Runnable onclosed)
	{
		// Always closes index 0, and the continuation passes itself back in, so it repeats after
		// each removal until the list is empty. Example: with 3 tabs, tab 0 is closed three times,
		// then onclosed runs.
		if (adapter.size()>0)
			close_tab_safe(0,new Runnable()
						   {
							   public void run()
							   {
								   if (adapter.size()>0)
									   close_tab_safe(0,this,false);
								   else onclosed.run();
							   }
						   },false);
		else onclosed.run();
	}
	/*
	Открыть файл в новой вкладке
	*/
	public void newTab(String filename)
	{
		// The superclass builds the editor state for the file; addTab appends it and makes it the
		// current tab.
		HexValsEdit vals=super.creatTab(filename);
		adapter.addTab(vals,Utils.get_name(filename));
	}
	/*
	При создании картинки для кнопок
	*/
	private void init_icons()
	{
		Resources res=context.getResources();
		action_open=res.getDrawable(R.drawable.outline_folder_open_black_36);
		action_close=res.getDrawable(R.drawable.outline_clear_black_36);
		// Theme 0 tints both icons dark grey and theme 1 tints them white; any other theme leaves
		// them untinted. drawer_init and getView use these drawables, so this must run before
		// them.
		switch(HexStaticVals.theme)
		{
			case 0:
				action_open.setColorFilter(0xff333333, PorterDuff.Mode.SRC_ATOP);
				action_close.setColorFilter(0xff333333, PorterDuff.Mode.SRC_ATOP);
				break;
			case 1:
				action_open.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
				action_close.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
				break;
		}
	}
	/*
	При создании
	*/
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// включить отображение меню
		setHasOptionsMenu(true);
	}
	/*
	При создании фрагмента
	*/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Runs first so action_open exists before drawer_init sets its bounds.
		init_icons();
		View view; 
		// загрузить макет фрагмента
		switch (HexStaticVals.device)
		{
			case HexStaticVals.DEV_TABLE:
				view = inflater.inflate(R.layout.activity_hex_tab_new, container, false);
				break;
			default:
				view = inflater.inflate(R.layout.activity_hex_new, container, false);
				break;
		}
		// макет HexFragmentEditor внутри макета вкладок
		LinearLayout ll=view.findViewById(R.id.content_layout);
		// The editor view built by the superclass is placed inside the tab layout's content area.
		ll.addView(super.onCreateView(inflater,container,savedInstanceState));
		// DrawerLayout и список вкладок
		myDrawerLayout = view.findViewById( R.id.drawer_layout);
		myDrawerList = view.findViewById(R.id.left_drawer);
		myDrawerPanel = view.findViewById( R.id.drawer_panel);
		// кнопка открыть в файл манагере
		button1=view.findViewById(R.id.drawer_button);
		context=getActivity();
		// Enabling the home button is what lets onOptionsItemSelected open the drawer from
		// android.R.id.home.
		actionBar = ((Activity)context).getActionBar();
		if (actionBar!=null)
			actionBar.setDisplayHomeAsUpEnabled(true);
		// инициализировать
		drawer_init();
		updateActionBar();
		return view;
	}
	/*
	Установить заголовок в ActionBar
	*/
	private void updateActionBar()
	{
		// Sets the title only when the fragment is visible, an action bar exists and the stored
		// index points into the list; -1 means no tab is selected.
		if (isHidden()==false && actionBar!=null)
		{
			int now_tab_num=adapter.getTabNum();	
			if (now_tab_num!=-1 && adapter.size()>now_tab_num)
			{
				if (actionBar!=null)
					actionBar.setTitle(adapter.get(adapter.getTabNum()).name);
			}
		}
	}
	/*
	При возобновлении фрагмента
	*/
	@Override
	public void onResume()
	{
		super.onResume();
		updateActionBar();
	}
	/*
	Когда показываем\скрываем фрагмент
	*/ 
	@Override
	public void onHiddenChanged(boolean hidden)
	{	
		// When the fragment becomes visible again, the title is reset to the current tab's name.
		super.onHiddenChanged(hidden);
		//Если показываем
		if (hidden==false)
			updateActionBar();
	}
	/*
	При изменении конфигурации
	*/
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	/*
	При создании меню 
	перенаправить
	*/
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{					            
		super.onCreateOptionsMenu(menu, inflater);
	}
	/*
	При нажатии на кнопку из меню
	перенаправить
	*/
	@Override 
	public boolean onOptionsItemSelected(android.view.MenuItem item)
	{    
		// идентификатор нажатого пункта меню...
		switch (item.getItemId())
		{
			case android.R.id.home:
				// After the drawer toggles, the item still goes on to the superclass like every
				// other item.
				showDrawer();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	/*
	Каждая вкладка
	*/
	private static class Vals
	{
		/**
		 * Display name shown in the drawer row and the action-bar title; vals holds that file's
		 * editor state.
		 */
		public String name;
		public HexValsEdit vals;
		public Vals(String _name,HexValsEdit _vals)
		{
			name=_name;
			vals=_vals;
		}
	}
	private Drawable action_open;
	private Drawable action_close;
	/*
	Список вкладок
	*/
	private class MyListAdapter extends ArrayAdapter<Vals>
	{
		private final Context context;
		/**
		 * The same list is handed to ArrayAdapter, so the adapter's row count follows every add
		 * and remove made here.
		 */
		private final ArrayList<Vals> values;
		/**
		 * Index of the current tab, or -1 when none is selected.
		 */
		private int now_tab_num=-1;

		public MyListAdapter(Context context, ArrayList<Vals> values)
		{
			super(context, R.layout.list_item_other,values);
			this.context = context;
			this.values = values;
		}
		public int getTabNum()
		{
			return now_tab_num;
		}
		public int size()
		{
			return values.size();
		}
		public void addTab(HexValsEdit vals,String name)
		{
			values.add(new Vals(name,vals));
			// A new tab always becomes current. Example: with 2 tabs, the new one lands at index 2
			// and is selected.
			setTab(values.size()-1);
		}
		public void setTab(int tab_num)
		{
			// -1 clears the editor and shows the app name. Any other value must be a valid index,
			// since values.get is called on it directly.
			if (tab_num!=-1)
			{
				now_vals = values.get(tab_num).vals;
				if (actionBar!=null)
					actionBar.setTitle(values.get(tab_num).name);
			}
			else
			{
				now_vals=null;
				if (actionBar!=null)
					actionBar.setTitle(getResources().getString(R.string.app_name));
			}
			notifyDataSetChanged();
			now_tab_num=tab_num;
			showTab(now_vals);
			// With no tab left, the listener gets onAllTabsClosed instead of onTabChange.
			if (now_vals==null)
			{
				if (listener!=null)
					listener.onAllTabsClosed();
			}
			else
				if (listener!=null)
					listener.onTabChange();
			// Closes the drawer once a tab is picked.
			myDrawerLayout.closeDrawer(myDrawerPanel);
		}
		public void removeTab(int tab_num)
		{
			// The file is closed before the entry is removed from the list.
			values.get(tab_num).vals.close();
			// при закрытии текущей вкладки перейти на последнюю оставшуюся
			int new_tab_num=size()-2; 
			// Closing a tab other than the current one keeps the same tab selected; its index
			// drops by one when the removed tab came before it. Example: tabs 0 to 3 with 2
			// current: closing 1 gives 1, and closing 3 keeps 2.
			if (now_tab_num!=tab_num)
			{
				if (tab_num < now_tab_num)
					new_tab_num=now_tab_num-1;
				else new_tab_num=now_tab_num;
			}
			values.remove(tab_num);
			// Temporary value used only to detect an empty list; setTab then stores the real
			// index.
			now_tab_num=values.size()-1;
			notifyDataSetChanged();
			if (now_tab_num==-1)
			{
				setTab(-1);
			}
			else
			{
				setTab(new_tab_num);
			}			
		}
		public Vals get(int position)
		{
			return values.get(position);
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder v;
			// Recycled rows reuse the ViewHolder stored in the view tag instead of looking the
			// child views up again.
			if (convertView == null)
			{
				LayoutInflater inflater =
					(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.list_item_other, parent, false);
				TextView textView = (TextView) convertView.findViewById(R.id.label);
				ImageButton button = (ImageButton) convertView.findViewById(R.id.imageButton1);
				v = new ViewHolder(textView,button);
				convertView.setTag(v);
			}
			else v = (ViewHolder)convertView.getTag();
			// Listeners are set again on every call because a recycled row may now stand for a
			// different position.
			convertView.setOnClickListener(new OnClickListener()
										   {
											   public void onClick(View view)
											   {
												   setTab(position);
											   }
										   }); 
			v.button.setBackgroundDrawable(action_close);
			// A non-focusable child button lets the row itself still receive clicks in a ListView.
			v.button.setFocusable(false);
			v.button.setOnClickListener(new OnClickListener()
											 {
												 public void onClick(View view)
												 {
													 close_tab(position);
												 }
											 }); 
			v.textView.setText(values.get(position).name);
			switch(HexStaticVals.theme)
			{
				case 0:
					v.textView.setTextColor(0xFF343434);
					break;
				case 1:
					v.textView.setTextColor(0xFFffffff);
					break;
			}
			// The current tab's name is drawn in bold.
			if (now_tab_num==position)
			{
				v.textView.setTypeface(null, Typeface.BOLD);
			}
			else v.textView.setTypeface(null, Typeface.NORMAL);
			return convertView;
		}
		private class ViewHolder
		{
			public ImageButton button;
			public TextView textView;
			public ViewHolder(TextView _textView, ImageButton _button)
			{
				button = _button;
				textView = _textView;
			}
		}
	}
	/*
	При загрузке фрагмента
	*/
	public void drawer_init()
	{
		//кнопка открыть из менеджера
		int margin=Utils.dp_to_px(context,5);
		// Left bound of 5 dp and right and bottom of 42 dp, in pixels, fix the icon's size and
		// inset on the button.
		action_open.setBounds(new Rect(margin,0,Utils.dp_to_px(context,42),Utils.dp_to_px(context,42)));
		button1.setCompoundDrawables(action_open,null,null,null);
		button1.setOnClickListener(new OnClickListener()
								   {
									   public void onClick(View view)
									   {
										   if (listener!=null)
											   listener.onFileManagerOpen();
									   }
								   });
		switch (HexStaticVals.theme)
		{
			case 0:
				
				myDrawerPanel.setBackgroundColor(0xFFFFFFFF);
				myDrawerList.setBackgroundColor(0xFFFFFFFF);					
				button1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.image_button_selector2));												 
				break;
			case 1:
				myDrawerList.setSelector(getResources().getDrawable(R.drawable.list_item_selector_dark));
				button1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.image_button_selector_dark2));												 
				myDrawerList.setBackgroundColor(0xFF303030);
				myDrawerPanel.setBackgroundColor(0xFF303030);
				break;
		}
		// Created only once, so tabs survive when the view is rebuilt and the same adapter is
		// attached to the new ListView.
		if (adapter==null)
			adapter = new MyListAdapter(context, new ArrayList<Vals>());
		myDrawerList.setAdapter(adapter);
		myDrawerList.invalidate();
	}
	/*
	Показать диалог восстановить файл
	tab_num	- номер закрываемой вкладки
	run - запустить после закрытия вкладки
	*/
	private void show_restore_dialog(final int tab_num,final Runnable run,final boolean unlock_screen)
	{
		MyDialogFragment dialog=new MyDialogFragment();
		// The dialog cannot be dismissed, so the user must either save or restore before the tab
		// closes.
		dialog.setCancelable(false);
		dialog.setDialogCreator(new MyDialogFragment.OnCreateDialog()
		{
			public Dialog onCreateDialog()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage("File "+adapter.get(tab_num).vals.FILENAME+" has been modified\nSave changes or restore original file?" );	
				builder.setNegativeButton("Restore", 
										  new DialogInterface.OnClickListener()
										  {
											  public void onClick(DialogInterface dialog, int whichButton)
											  {
												  ((TemplateProgressActivity)context).showProgressBlk(progress_id,context,"Restoring...");
												  Thread thread = new Thread(new Runnable(){
												@Override
												public void run()
												  {
													  // The file is restored off the UI thread; the tab is
													  // removed, the progress is hidden and the
													  // continuation runs back on the UI thread.
													  adapter.get(tab_num).vals.restore_file();
													  ((Activity)context).runOnUiThread(new Runnable()
														 {
															 public void run()
															 {
																 adapter.removeTab(tab_num);
																 ((TemplateProgressActivity)context).hideProgressBlk(context,progress_id);
																 if (run!=null)
																	 run.run();
															 }
														 });
												  }
												  });
												  thread.start();										
											  }
										  }
										 );
				builder.setPositiveButton("Save", new DialogInterface.OnClickListener()
										  {
											  public void onClick(DialogInterface dialog, int whichButton)
											  {
												  ((TemplateProgressActivity)context).showProgressBlk(progress_id,context,"Save changes...");
												  Thread thread = new Thread(new Runnable(){
												  @Override
												  public void run()
												  {
													  // Saving runs on a worker thread; the tab is then
													  // removed and the continuation runs on the UI
													  // thread, as with restore.
													  adapter.get(tab_num).vals.save();
													  ((Activity)context).runOnUiThread(new Runnable()
															 {
																 public void run()
																 {
																	 adapter.removeTab(tab_num);
																	 ((TemplateProgressActivity)context).hideProgressBlk(context,progress_id);
																	 if (run!=null)
																		 run.run();
																 }
															 });
													  
												  }
												  });
												  thread.start();
											  }
										  });
				return builder.create();
			}
		}).show(context);
	}
	/*
	Закрыть вкладку, сначала проверив изменения файла
	*/
	private void close_tab_safe(final int tab_num,final Runnable run,final boolean unlock_screen)
	{
		((TemplateProgressActivity)context).showProgressBlk(progress_id_safeclose,context,"Check modifications...");
		Thread thread = new Thread(new Runnable(){
		@Override
				public void run()
				{
					HexValsEdit vals=adapter.get(tab_num).vals;
					// Compare mode is switched off before closing, so closing all tabs can also
					// close a tab that is being compared.
					if (vals.isCompareModeEnabled())
					{
						vals.disableCompareMode();
					}
					// Only an opened file with changes gets the save or restore prompt; anything
					// else is removed at once.
					if (vals.isFileOpened()==true && vals.was_rewrited()==true)
					{	
						((Activity)context).runOnUiThread(new Runnable()
												   {
													   public void run()
													   {
														   ((TemplateProgressActivity)context).hideProgressBlk(context,progress_id_safeclose);
														   // The progress is hidden first so it does not cover
														   // the dialog; the continuation is passed on to run
														   // after save or restore.
														   show_restore_dialog(tab_num,run,unlock_screen);	
													   }
												   });
					}
					else 		
						((Activity)context).runOnUiThread(new Runnable()
												   {
													   public void run()
													   {
														   ((TemplateProgressActivity)context).hideProgressBlk(context,progress_id_safeclose);
														   adapter.removeTab(tab_num);
														   if (run!=null)
															   run.run();
													   }
												   });
				}});
				thread.start();	
	}
	/*
	Закрыть вкладку, если для неё не включен режим сравнения
	*/
	private void close_tab(final int tab_num)
	{	
		// A tab in compare mode is not closed from its row button; the user is told to leave
		// compare mode first.
		if (adapter.get(tab_num).vals.isCompareModeEnabled())
		{
			Toast.makeText(context,"You need to disable compare mode to close this tab", Toast.LENGTH_LONG).show();
			return;
		}
		// No continuation is needed after a single close.
		close_tab_safe(tab_num,null,true);
	}
	/*
	Показать таб
	*/
	@Override
	public void showTab(HexValsEdit vals)
	{
		super.showTab(vals);
		// Each redraw also reports a tab change to the listener.
		if (listener!=null)
			listener.onTabChange();
	}
	/*
	Убрать режим сравнения файлов у текущего файла
	*/
	public void disable_compare_mode()
	{
		disableCompareMode();
		// Redraws the current tab so it leaves the compare view.
		showTab(now_vals);
	}
	/*
	Включить режим сравнения файлов у текущего файла
	*/
	public void compare_files(HexValsEdit vals)
	{
		// Refuses if either file is already in compare mode.
		if (now_vals.isCompareModeEnabled())
		{
			show_msg("Compare mode is alrady enabled for "+Utils.get_file_name(now_vals.FILENAME));
			return;
		}
		if (vals.isCompareModeEnabled())
		{
			show_msg("Compare mode is alrady enabled for "+Utils.get_file_name(vals.FILENAME));
			return;
		}
		enableCompareMode(vals);
		showTab(now_vals);
	}
	/*
	Поиск сравнения
	0 - вперед
	1 - назад
	*/
	private void compare_go(final int type)
	{
		// Does nothing if the current file is not opened.
		if (now_vals.isFileOpened()==false) return;
		((TemplateProgressActivity)context).showProgressBlk(progress_id,context,"Search...");
		Thread thread = new Thread(new Runnable(){
		@Override
		public void run()
		{
			// Type 0 searches forward and any other value searches back; -1 from the search means
			// no difference was found.
			final long offset=(type==0)?compareSearchForward():compareSearchBack();
			((Activity)context).runOnUiThread(new Runnable()
								   {
									   public void run()
									   {
										   ((TemplateProgressActivity)context).hideProgressBlk(context,progress_id);
										   if (offset==-1)
										   {
											   Toast.makeText(context,"Not found",Toast.LENGTH_SHORT).show();
											   return;
										   }
										   // Selects the single byte at the found offset, then
										   // scrolls to it.
										   setSelection(true,offset,offset);
										   goToSelection();
									   }
								   });
		}
		});	
		thread.start();
	}
	
	/*
	Искать следующую
	*/
	public void compare_go_next()
	{
		compare_go(0);
	}
	/*
	Искать предыдущую
	*/
	public void compare_go_back()
	{
		compare_go(1);
	}
	/*
	Включить режим сравнения файлов:
	выбрать другой открытый файл для сравнения с текущим
	*/
	public void compare_files() 
	{		
		if (isCompareModeEnabled())
		{
			Toast.makeText(context,"Compare mode is alrady enabled for this tab", Toast.LENGTH_LONG).show();
			return;
		}
		// The two lists are kept in step, so the index the MenuDialog returns picks the matching
		// editor in items_vals.
		ArrayList<String> items=new ArrayList<String>();
		final ArrayList<HexValsEdit> items_vals=new ArrayList<HexValsEdit>();
		int N=adapter.size();
		for (int i=0;i<N;i++)
		{
			// Every tab except the current one is offered, so at least two open files are needed.
			if (adapter.get(i).vals!=now_vals)
			{
				items.add(Utils.get_file_name(adapter.get(i).vals.FILENAME));
				items_vals.add(adapter.get(i).vals);
			}
		}
		if (items.size()>0)
		{
			
			final MenuDialog dlg=new MenuDialog(context,items);
			dlg.setOnItemClickListener(new MenuDialog.onItemClickListener()
				{
					public void onItemClick(int item)
					{
						compare_files(items_vals.get(item));
						((Activity)context).invalidateOptionsMenu();
						dlg.cancel();
					}
				});				
			dlg.show();						
		}
		else Toast.makeText(context,"You need to have two or more opened files", Toast.LENGTH_LONG).show();
		
	}
	public void setTabsListener(HexTabListener _listener)
	{
		// May be null; every call site checks for null before calling it.
		listener=_listener;
	}
	public static  interface HexTabListener
	{
		void onTabChange();
		void onAllTabsClosed();
		void onFileManagerOpen();
	}
}
