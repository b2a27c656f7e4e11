/*
 * Shows a terminal view tied to a TerminalSession kept in a static field, so a recreated activity
 * reattaches to the same session instead of opening another. A fresh launch creates the session
 * and connects a local client on a background thread. When the session disconnects, the activity
 * finishes itself on the UI thread unless it has already been destroyed.
 */
package com.zalneto.hexedit;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zalneto.hexedit.terminal.TerminalLocalClient;
import com.zalneto.hexedit.terminal.TerminalSession;
import com.zalneto.hexedit.terminal.TerminalView;

public class TerminalEmulatorActivity extends Activity
{
    private static TerminalSession tsession = null;
	private Context context;
	private TerminalView tview;
	private boolean activity_destroyed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		switch (HexStaticVals.theme)
		{
			case 0: setTheme(R.style.AppTheme); break; //default
			case 1: setTheme(R.style.AppThemeDark); break; 			
		}
		setTitle("Terminal emulator");		
		context = this;
		// A null saved state means a fresh launch, which always gets a new session; a restore
		// keeps the existing one.
		if(tsession == null || savedInstanceState == null) tsession = new TerminalSession();
		tview = new TerminalView(context, tsession);
		setContentView(tview);
		tsession.setSessionListener(new TerminalSession.SessionListener()
		{
			@Override
			public void onTitleChanged() {}
			@Override
			public void onConnect() {}			
			@Override
			public void onDisconnect() 
			{
				// Checked again inside the posted Runnable because the activity may be destroyed
				// between posting and running.
				if(!activity_destroyed)
				{
					runOnUiThread(new Runnable() {
						@Override
						public void run() 
						{
							if(!activity_destroyed) finish();
						}
					});
				}
			}
		});
		if(savedInstanceState == null) start_local_terminal_session();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
	{
        getMenuInflater().inflate(R.menu.term_menu, menu);
		switch (HexStaticVals.theme)
		{
			case 0: break; //default
			case 1: 
			{
				Drawable drawable = menu.getItem(0).getIcon();
				drawable.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
				menu.getItem(0).setIcon(drawable);
				break;				
			}			
		}
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{
		if(item.getItemId() == R.id.action_help)
		{
			Utils.show_help_dialog(context, context.getResources().getString(R.string.help_term));
			return true;
		}
		return super.onOptionsItemSelected(item); 
	}
	
	/**
	 * Back closes the session's connection before finishing instead of leaving it for a later
	 * restore.
	 */
	@Override
    public void onBackPressed() 
	{ 
		tsession.close_connection();
		finish();		 
	} 
	
	@Override
	public void onDestroy() 
	{
		activity_destroyed = true;
		super.onDestroy();
	}
	
	/**
	 * Connecting runs off the UI thread; only after connect returns are focus and the soft
	 * keyboard requested, back on the UI thread.
	 */
	private void start_local_terminal_session()
	{
		tview.clear();	
		new Thread(new Runnable() {
			@Override
			public void run() 
			{	
				tsession.setClient(new TerminalLocalClient(tsession));	
				tsession.connect();	
				try
				{
					((Activity)context).runOnUiThread(new Runnable() {
						@Override
						public void run() 
						{				
							tview.requestFocus();
							tview.show_keyboard();
						}
					});
				}
				catch (NullPointerException ex){}
			}
		}).start();
	}
}
