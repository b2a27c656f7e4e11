/*
 * Shows macro output in a terminal view. The TerminalSession lives as long as this retained
 * fragment, and each view creation attaches a new TerminalView to it. execute clears the view,
 * then on a worker thread binds a TerminalLocalClient to the session, starts a MacroInterpreter
 * that writes to that client, and connects the session. stopExec forwards to the interpreter most
 * recently created. onCreateView must have run before execute, because execute uses tview.
 */
package com.zalneto.hexedit.macro;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zalneto.hexedit.hexeditor.HexValsEdit;
import com.zalneto.hexedit.terminal.TerminalLocalClient;
import com.zalneto.hexedit.terminal.TerminalSession;
import com.zalneto.hexedit.terminal.TerminalView;

public class FragmentMacroResult extends Fragment {
	private Context context;
	private ActionBar actionBar;
	private TerminalView tview;
    private TerminalSession tsession;
    private MacroInterpreter interpreter;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();

        // Created only once, so the session outlives view recreation while the fragment is
        // retained.
        if (tsession == null)
        	tsession = new TerminalSession();
        tview = new TerminalView(context, tsession);
        
        // Resizes the terminal to the view once the session connects.
        tsession.setSessionListener(new TerminalSession.SessionListener() {
            @Override
            public void onConnect() {
                tview.updateWindowSize();
            }

            @Override
            public void onDisconnect() { }

            @Override
            public void onTitleChanged() { }
        });

        actionBar = ((Activity) context).getActionBar();
        if (actionBar != null)
        	actionBar.setDisplayHomeAsUpEnabled(true);
        
        return tview;
    }
    
    /**
     * Each call replaces the client and interpreter fields, so stopExec afterwards reaches only
     * the newest interpreter.
     */
    public void execute(final String srcpath, final String classpath, final HexValsEdit vals){
    	tview.clear();
    	new Thread(new Runnable() {
            @Override
            public void run() {
            	final TerminalLocalClient client = new TerminalLocalClient(tsession);
                tsession.setClient(client);
                
            	// Assigned on the worker thread. stopExec called before this line still sees the
            	// previous interpreter, or null.
            	interpreter = new MacroInterpreter(context, vals, srcpath, classpath);
            	interpreter.setDisplay(client);
            	interpreter.start();
            	// Connects only after the client is set and the interpreter has started, which is
            	// when onConnect resizes the view.
            	tsession.connect();
            }

        }).start();
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle navigation click
    	if (item.getItemId() == android.R.id.home) {
    		((Activity) context).onBackPressed();
    	}
    	
    	return super.onOptionsItemSelected(item);
    }
    
    /**
     * Does nothing if execute has never created an interpreter.
     */
    public void stopExec(){
    	if(interpreter != null)
    		interpreter.stop_exec();
    }
}
