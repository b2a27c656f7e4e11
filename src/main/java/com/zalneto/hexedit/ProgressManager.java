/*
 * Shows one non-cancelable ProgressDialog for a long job and holds the activity's orientation
 * fixed while it is up, then restores the orientation derived from the system auto-rotate setting.
 * The context must be an Activity for the orientation calls, and failures in them are swallowed.
 * The dialog is created on first use and reused afterwards. A ContentObserver on the auto-rotate
 * setting, which the owner registers and removes, re-reads the setting and applies it at once
 * unless the progress dialog is showing.
 */
package com.zalneto.hexedit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;

//manages orientation and progress (with stop button) during long jobs

public class ProgressManager {
	private ProgressDialog progressDialog;
	private final Context context;
	/**
	 * Orientation to restore: SENSOR when auto-rotate is on and LOCKED otherwise. It is refreshed
	 * by the constructor, lock_screen and updateOrientation.
	 */
	private int current_orientation;
	private final ContentResolver contentResolver;

	/**
	 * The Handler binds to the looper of the thread that constructs the manager, so onChange runs
	 * on that thread.
	 */
	private ContentObserver changeOrientationObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			updateOrientation();
		}
	};

	public void updateOrientation() {
		current_orientation = getCurrentOrientation(context);
		// While progress is showing the new value is only stored; hide_blk_progress(true) applies
		// it later through unlock_screen.
		if (progressDialog == null || !progressDialog.isShowing()) {
			((Activity) context).setRequestedOrientation(current_orientation);
		}
	}

	public ProgressManager(Context context) {
		this.context = context;
		contentResolver = context.getContentResolver();
		current_orientation = getCurrentOrientation(context);
	}

	public void addOrientationListener() {
		contentResolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, changeOrientationObserver);
	}

	public void removeOrientationListener() {
		contentResolver.unregisterContentObserver(changeOrientationObserver);
	}

	public void show_blk_progress(String text, View.OnClickListener stop_listener) {
		try {
			lock_screen();
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(context);
				// This empty handler only creates the Stop button. The real handler is set on the
				// Button view after show(), because getButton returns null before the dialog is
				// shown, and a handler set on the view also replaces the default dismissal.
				progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Stop", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
			}
			progressDialog.setMessage(text);
			progressDialog.setCancelable(false);
			progressDialog.show();
			if (stop_listener != null) {
				progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setOnClickListener(stop_listener);
				progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
			} else
				progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
		} catch (Exception e) {}
	}

	public void show_blk_progress(String text) {
		show_blk_progress(text, null);
	}

	public void hide_blk_progress() {
		hide_blk_progress(true);
	}

	/**
	 * Passing false keeps the orientation locked after dismissal until unlock_screen is called. If
	 * no dialog was ever shown, progressDialog is null and the exception is swallowed.
	 */
	public void hide_blk_progress(boolean set_default_orient) {
		try {
			progressDialog.setCancelable(true);
			progressDialog.dismiss();
		} catch (Exception e) {}
		if (set_default_orient) {
			unlock_screen();
		}
	}

	public void unlock_screen() {
		try {
			((Activity) context).setRequestedOrientation(current_orientation);
		} catch (Exception e) {}
	}

	public void lock_screen() {
		try {
			// Stores the current setting first so that unlock_screen can restore it.
			current_orientation = getCurrentOrientation(context);
			((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		} catch (Exception e) {}
	}

	private int getCurrentOrientation(Context context) {
		// A missing auto-rotate setting defaults to 0 and is treated as off.
		if (Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
			return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		} else {
			return ActivityInfo.SCREEN_ORIENTATION_LOCKED;
		}
	}

}
