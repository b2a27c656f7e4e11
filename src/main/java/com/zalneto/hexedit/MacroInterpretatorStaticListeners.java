/*
 * Keeps the most recent macro run in static fields. start_interpretate can open a
 * MacroResultDialog around a new MacroDraw, so output is shown and closing the dialog stops the
 * run. It then creates and starts a MacroInterpretator whose exec and select events go to the
 * single static MacroListener, which must be set before a run reports.
 */
package com.zalneto.hexedit;

import android.content.Context;

import com.zalneto.hexedit.hexeditor.HexValsEdit;

public class MacroInterpretatorStaticListeners {
	private static MacroInterpretator interpretator;
    private static MacroResultDialog macroResult;
	public static void setMacroResultListener(MacroListener l) {
		listener = l;
	}
	
	private static MacroListener listener;
	
	public static void start_interpretate(Context context, boolean need_result, String FILENAME, HexValsEdit now_vals) {
		MacroDraw dr = null;
		// Without need_result no view is made, so printed macro text appears as Toasts.
		if(need_result){
			dr = new MacroDraw(context);
			macroResult = new MacroResultDialog(context, dr);
			macroResult.setOnStopListener(new MacroResultDialog.OnStopListener() {
				@Override
				public void onStop() {
					// Reads the static field, so it stops whichever run was started last.
					interpretator.stop_exec();
				}
			});
			macroResult.show();
		}
		interpretator = new MacroInterpretator(context, dr, FILENAME, now_vals);
		
		interpretator.setOnExecListener(new MacroInterpretator.OnExecListener() {
			@Override
			public void onExec() {
				listener.onExec();
			}
		});
		
		interpretator.setOnSelectListener(new MacroInterpretator.OnSelectListener() {
			@Override
			public void onSelect(long start, long end) {
				listener.onSelect(start, end);
			}
		});
		
		interpretator.start();
	}
	
	public interface MacroListener {
		public void onExec();
		public void onSelect(long start, long end);
	}
}
