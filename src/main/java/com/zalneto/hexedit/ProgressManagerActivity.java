/*
 * A FragmentActivity base that creates a ProgressManager in onCreate and forwards the progress and
 * orientation-lock calls to it. onResume registers the auto-rotate observer and reapplies the
 * current setting, and onPause removes the observer again, so the observer acts only between
 * onResume and onPause.
 */
package com.zalneto.hexedit;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.view.View;

public class ProgressManagerActivity extends FragmentActivity {
	private ProgressManager progressManager;

	@Override
	protected void onResume() {
		super.onResume();
		progressManager.addOrientationListener();
		// Reapplies the setting because it may have changed while the activity was paused and the
		// observer was not registered.
		progressManager.updateOrientation();
	}

	@Override
	public void onPause() {
		super.onPause();
		progressManager.removeOrientationListener();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progressManager = new ProgressManager(this);
	}

	public void show_blk_progress(String text, View.OnClickListener stop_listener) {
		progressManager.show_blk_progress(text, stop_listener);
	}

	public void show_blk_progress(String text) {
		progressManager.show_blk_progress(text, null);
	}

	public void hide_blk_progress() {
		progressManager.hide_blk_progress(true);
	}

	public void hide_blk_progress(boolean set_default_orient) {
		progressManager.hide_blk_progress(set_default_orient);
	}

	public void unlock_screen() {
		progressManager.unlock_screen();
	}

	public void lock_screen() {
		progressManager.lock_screen();
	}
}
