/*
 * Holds the state of one file view (name, size, position, edit range, compare partner, listener)
 * and reads bytes straight from the file. The hook methods return fixed defaults: not edited, no
 * compare mismatch, file open.
 */
package com.zalneto.hexedit;

import com.zalneto.hexedit.errors.Errors;

import java.io.File;
import java.io.FileInputStream;

public class HexVals {
	protected boolean COMPARE_MODE = false;
	
	/* Настройки редактирования */
	protected boolean CHANGE = false;
	protected long START_CHANGE = 0;
	protected long STOP_CHANGE = 0;

	protected String FILENAME = null;
	
	/* VIEW values */
	protected long FILE_SIZE = 0;
	protected long NOW_POS = 0;
	protected long NOW_POS_R = 0;
	protected int SLIDER_POS = 0;
	
	protected volatile int STATE;
	protected HexVals compare_vals;
	protected OnUpdateListener updListener;
	
	public HexVals() {
		FILENAME = "";
		FILE_SIZE = 0;
	}
	
	public HexVals(String filename) {
		FILENAME = filename;
		// File.length returns 0 for a missing file, so FILE_SIZE is 0 then.
		FILE_SIZE = new File(filename).length();
	}
	protected void init() {
	}
	
	protected boolean is_edited(long addr) {
		return false;
	}
	
	protected boolean is_not_match_compare(long addr) {
		return false;
	}
	
	protected int read(byte res[], long pos) {
		return read(res, pos, res.length);
	}
	
	protected int read2(byte res[], long pos, int cnt) {
		return read(res, pos, cnt);
	}
	
	protected boolean isFileOpened() {
		return true;
	}

	/**
	 * Opens a new stream on every call, skips to pos and reads up to count bytes. It returns the
	 * count read, -1 at end of file, or Errors.ERROR_BINARY_EXECUTION if anything is thrown.
	 */
	public int read(byte res[], long pos, int count) {
		int result = -1;
		
		try {
			FileInputStream inputstream = new FileInputStream(FILENAME);
			if (inputstream != null) {
				inputstream.skip(pos);
				result = inputstream.read(res, 0, count);
				inputstream.close();
			}
		} catch (Throwable e) {
			result = Errors.ERROR_BINARY_EXECUTION;
		}
		
		return result;
	}

	protected void setOnUpdateListener(OnUpdateListener l) {
		updListener = l;
	}
	
	protected interface OnUpdateListener {
		void onOpen(Object sender, boolean opened);
		void onInitFailed(String path, int code);
		void onUpdate();
	}
	
}
