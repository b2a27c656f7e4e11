/*
 * Shows a settings form whose rows are described up front and stored as SharedPreferences entries.
 * Callers queue descriptors with the add methods before the dialog is shown, and onCreate turns
 * each one into a label plus an EditText, Spinner or CheckBox, or into a header or separator. Each
 * control starts with the stored value for its key and falls back to the default given at add
 * time. The bottom button writes every control back under its key, calls the optional listener,
 * and dismisses the dialog unless auto-close was turned off.
 */
package com.zalneto.hexedit.hexviewer;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalneto.hexedit.HexStaticVals;
import com.zalneto.hexedit.R;
import com.zalneto.hexedit.Utils;

import java.util.ArrayList;

public class DialogConfig extends Dialog {
	
	///type = 1
	private static class EditVals extends ViewVals {
		public String val;
		public String hint;
		public EditVals(String _descr, String pr, String _val, String _hint) {
			super();
			type = TYPE_EDIT;
			descr = _descr;
			val = _val;
			hint = _hint;
			pref = pr;
		}
	}
	
	///type = 2
	private static class SpinnerVals extends ViewVals {
		public String[] vals;
		public int pos;
		public SpinnerVals(String _descr, String pr, String[] _vals, int _pos) {
			super();
			type = TYPE_SPINNER;
			descr = _descr;
			vals = _vals;
			pos = _pos;
			pref = pr;
		}
	}
	
	///type = 3
	private static class CheckboxVals extends ViewVals {
		public String label;
		public boolean check;
		public CheckboxVals(String _descr, String pr, String _label, boolean _check) {
			super();
			type = TYPE_CHECKBOX;
			descr = _descr;
			label = _label;
			check = _check;
			pref = pr;
		}
	}
	
	private static class SeparatorVals extends ViewVals {
		public SeparatorVals() {
			super();
			type = TYPE_SEPARATOR;
		}
	}

	/**
	 * Reuses the text-field descriptor and only swaps the type tag after the parent constructor,
	 * so it is built and saved like an edit but limited to numeric input.
	 */
	private static class EditNumberVals extends EditVals {
		public EditNumberVals(String _descr, String pr, String _val, String _hint) {
			super(_descr, pr, _val, _hint);
			type = TYPE_NUMBER_EDIT;
		}
	}
	
	private static class HeaderVals extends ViewVals {
		public String label;
		public HeaderVals(String _label) {
			super();
			type = TYPE_HEADER;
			label = _label;
		}
	}
	
	/**
	 * Base descriptor for one form row: descr is the label text, pref the preferences key, and
	 * type picks both how onCreate builds the row and how the save handler reads it. view is empty
	 * until onCreate fills it, and the save handler reads it back.
	 */
	private static class ViewVals {
		public String descr;
		public String pref;
		public int type;
		public View view;
	}
	
	
	/**
	 * Type tags checked in onCreate and the save handler; headers and separators carry no key, so
	 * they are never saved.
	 */
	private static final int TYPE_EDIT = 1;
	private static final int TYPE_SPINNER = 2;
	private static final int TYPE_CHECKBOX = 3;
	private static final int TYPE_SEPARATOR = 4;
	private static final int TYPE_NUMBER_EDIT = 5;
	private static final int TYPE_HEADER = 6;
	
	/**
	 * Descriptors in display order; the form rows appear in the order the add methods were called.
	 */
	private ArrayList<ViewVals> views = new ArrayList<ViewVals>();
	private LinearLayout main_layout;
	private boolean is_head_enabled = true;
	
	private String  header_text  = "Settings", button_text  = "Ok";
	/**
	 * When true, the button dismisses the dialog after saving and calling the listener; when false
	 * the dialog stays open.
	 */
	private boolean AUTO_CLOSE = true;
	private SharedPreferences mSettings;
	
	public DialogConfig(Context _context, SharedPreferences settings) {
		super(_context);
		context = _context;
		mSettings = settings;
	}

	/**
	 * Opens a private preferences file by name instead of taking a ready SharedPreferences object.
	 */
	public DialogConfig(Context _context, String prefs_name) {
		super(_context);
		context = _context;
		mSettings = context.getSharedPreferences(prefs_name, Context.MODE_PRIVATE);
	}
	
	/**
	 * The add methods only queue descriptors, so they must be called before the dialog is first
	 * shown to appear in the form.
	 */
	public void addEdit(String descr, String pref, String val, String hint) {
		views.add(new DialogConfig.EditVals(descr, pref, val, hint));
	}
	
	public void addEditHost(String descr, String pref, String val) {
	}
	
	public void addNumberEdit(String descr, String pref, String val, String hint) {
		views.add(new DialogConfig.EditNumberVals(descr, pref, val, hint));
	}

	public void addSpinner(String descr, String pref, String[] vals, int pos) {
		views.add(new DialogConfig.SpinnerVals(descr, pref, vals, pos));
	}
	
	public void addCheckBox(String descr, String pref, String label, boolean check) {
		views.add(new DialogConfig.CheckboxVals(descr, pref, label, check));
	}
	
	public void addHeader(String label) {
		views.add(new DialogConfig.HeaderVals(label));
	}
	
	public void addSeparator() {
		views.add(new DialogConfig.SeparatorVals());
	}
	
	public void setHeaderText(String new_text) {
		header_text = new_text;
	}
	
	public void setButtonText(String new_text) {
		button_text = new_text;
	}
	
	public void setAutoClose(boolean val) {
		AUTO_CLOSE = val;
	}
	
	public void setHeaderEnabled(boolean val) {
		is_head_enabled = val;
	}
	
	/**
	 * Builds a full-width bar whose colour follows the theme. Its height is (density + 0.5) * 2
	 * truncated, so density 2.0 gives 5 px and density 1.5 gives 4 px; other theme values leave it
	 * without a colour.
	 */
	private View makeSeparator() {
		View view = new View(context);
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT, 
			(int)((context.getApplicationContext().getResources().getDisplayMetrics().density + 0.5f) * 2));
		switch (HexStaticVals.theme) {
			case 0: 
				view.setBackgroundColor(0xff323232);
				break;
			case 1:
				view.setBackgroundColor(0x7fbababa);
				break;
		}
		view.setLayoutParams(lparams);
		return view;
	}
	
	/**
	 * Layout is a vertical column: optional title and separator, a scrolling list of the queued
	 * rows, then the save button at the bottom.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		LinearLayout main_l = new LinearLayout(context);
		main_l.setOrientation(LinearLayout.VERTICAL);
		setContentView(main_l);
		
		if (is_head_enabled) {
			TextView tv1 = new TextView(context);
			main_l.addView(tv1);
			// The view is added before its params are read because LinearLayout.addView gives a
			// child without params a LinearLayout.LayoutParams, which makes this cast and the
			// edits that follow work.
			LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams)tv1.getLayoutParams();
			lparams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lparams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			lparams.setMargins(0, Utils.dp_to_px(context, 5), 0, Utils.dp_to_px(context, 5));
			tv1.setTextSize(25);
			tv1.setGravity(Gravity.CENTER);
			tv1.setText(header_text);
			View separator = makeSeparator();
			main_l.addView(separator);
		}
		ScrollView scroll = new ScrollView(context);
		main_l.addView(scroll);
		LinearLayout.LayoutParams lparams1 = (LinearLayout.LayoutParams)scroll.getLayoutParams();
		lparams1.height = ViewGroup.LayoutParams.MATCH_PARENT;
		lparams1.width = ViewGroup.LayoutParams.MATCH_PARENT;
		// The scroll area takes weight 50 against the button's weight 1, so the list gets most of
		// the spare height while the button stays in view.
		lparams1.weight = 50;
		
		main_layout = new LinearLayout(context);
		main_layout.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(main_layout);
		
		// Each descriptor becomes one row; its view reference is stored back in the descriptor so
		// the save handler can read the control later.
		for (ViewVals val : views) {
			if (val.type == TYPE_SEPARATOR) {
				View separator = makeSeparator();
				main_layout.addView(separator);
				LinearLayout.LayoutParams lparams2 = (LinearLayout.LayoutParams)separator.getLayoutParams();
				lparams2.topMargin = Utils.dp_to_px(context, 20);
				lparams2.bottomMargin = Utils.dp_to_px(context, 10);
				val.view = separator;
			} else if (val.type == TYPE_HEADER) {
				HeaderVals header = (HeaderVals) val;
				TextView header_view = new TextView(context);
				main_layout.addView(header_view);
				LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams)header_view.getLayoutParams();
				lparams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				lparams.width = ViewGroup.LayoutParams.MATCH_PARENT;
				lparams.topMargin = Utils.dp_to_px(context, 10);
				header_view.setGravity(Gravity.CENTER_HORIZONTAL);
				header_view.setPadding(header_view.getPaddingLeft(), 0, header_view.getPaddingRight(), 0);
				header_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
				header_view.setText(header.label);
				header_view.setTypeface(null, Typeface.BOLD);
				header_view.setSingleLine(true);
				header_view.setEllipsize(TextUtils.TruncateAt.END);
				val.view = header_view;
			} else {
				TextView view = null;
				// descr must not be null here; an empty string skips the label, and the control
				// then gets its own top margin instead.
				if (!val.descr.isEmpty()) {
					view = new TextView(context);
					main_layout.addView(view);
					LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams)view.getLayoutParams();
					lparams.width = ViewGroup.LayoutParams.MATCH_PARENT;
					lparams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					lparams.topMargin = Utils.dp_to_px(context, 10);
					lparams.leftMargin = Utils.dp_to_px(context, 10);
					lparams.rightMargin = Utils.dp_to_px(context, 10);
					view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), 0);
					view.setText(val.descr);
				}
				if (val.type == TYPE_EDIT || val.type == TYPE_NUMBER_EDIT) {
					EditVals val_edit = (EditVals) val;
					EditText edit = new EditText(context);
					main_layout.addView(edit);
					LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams)edit.getLayoutParams();
					lparams.width = ViewGroup.LayoutParams.MATCH_PARENT;
					lparams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					lparams.leftMargin = Utils.dp_to_px(context, 10);
					lparams.rightMargin = Utils.dp_to_px(context, 10);
					// With a label above it, the control's top padding is zeroed so it sits close
					// to its label; without one, a 10dp top margin gives the same spacing as a
					// label would.
					if (view == null) lparams.topMargin = Utils.dp_to_px(context, 10);
					else edit.setPadding(edit.getPaddingLeft(), 0, edit.getPaddingRight(), edit.getPaddingBottom());
					edit.setMaxLines(1);
					
					// A stored value under the key wins over the default passed to addEdit. A key
					// holding a non-string value would make getString throw.
					edit.setText(mSettings.getString(val.pref, val_edit.val));
					edit.setHint(val_edit.hint);
					// Puts the cursor after the loaded text.
					edit.setSelection(edit.getText().length());
					// Number edits still save as strings; only the keyboard and accepted
					// characters change.
					if (val.type == TYPE_NUMBER_EDIT) {
						edit.setInputType(InputType.TYPE_CLASS_NUMBER);
					}
					val.view = edit;
				} else if (val.type == TYPE_SPINNER) {
					SpinnerVals val_spinner = (SpinnerVals) val;
					Spinner spinner = new Spinner(context);
					main_layout.addView(spinner);
					LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams)spinner.getLayoutParams();
					lparams.width = ViewGroup.LayoutParams.MATCH_PARENT;
					lparams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					lparams.leftMargin = Utils.dp_to_px(context, 10);
					lparams.rightMargin = Utils.dp_to_px(context, 10);
					if (view == null) lparams.topMargin = Utils.dp_to_px(context, 10);
					else spinner.setPadding(spinner.getPaddingLeft(), 0, spinner.getPaddingRight(), spinner.getPaddingBottom());
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, val_spinner.vals);
					spinner.setAdapter(adapter);
					// The stored index from an earlier save is restored, otherwise the default
					// position from addSpinner is used.
					spinner.setSelection(mSettings.getInt(val.pref, val_spinner.pos));
					val.view = spinner;
				} else if (val.type == TYPE_CHECKBOX) {
					CheckboxVals checkbox_vals = (CheckboxVals)val;
					CheckBox checkbox = new CheckBox(context);
					main_layout.addView(checkbox);
					LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams)checkbox.getLayoutParams();
					lparams.width = ViewGroup.LayoutParams.MATCH_PARENT;
					lparams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					lparams.leftMargin = Utils.dp_to_px(context, 10);
					lparams.rightMargin = Utils.dp_to_px(context, 10);
					if (view == null) lparams.topMargin = Utils.dp_to_px(context, 10);
					else checkbox.setPadding(checkbox.getPaddingLeft(), 0, checkbox.getPaddingRight(), checkbox.getPaddingBottom());
					checkbox.setText(checkbox_vals.label);
					checkbox.setChecked(mSettings.getBoolean(val.pref, checkbox_vals.check));
					val.view = checkbox;
				}
			}
		}
		Button button = new Button(context);
		main_l.addView(button);
		button.setBackgroundResource(HexStaticVals.theme == 1 ? R.drawable.dialog_button_selector_dark : R.drawable.dialog_button_selector);
		button.setText(button_text);
		LinearLayout.LayoutParams lparams2 = (LinearLayout.LayoutParams)button.getLayoutParams();
		lparams2.weight = 1;
		lparams2.width = ViewGroup.LayoutParams.FILL_PARENT;
		lparams2.height = Utils.dp_to_px(context, 50);
		lparams2.topMargin = Utils.dp_to_px(context, 10);
		
		// Save path: walks every descriptor, writes each control under its key with the matching
		// type, then notifies and maybe closes.
		button.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
				SharedPreferences.Editor et = mSettings.edit();
				// Only edit, spinner and checkbox rows are written; headers and separators are
				// skipped by falling through every branch.
				for (int i = 0, len = views.size(); i < len; i++) {
					ViewVals val = views.get(i);
					if (val.type == TYPE_EDIT || val.type == TYPE_NUMBER_EDIT) {
						EditText edit = (EditText)val.view;
						et.putString(val.pref, edit.getText().toString());
					} else if (val.type == TYPE_SPINNER) {
						Spinner spinner = (Spinner)val.view;
						et.putInt(val.pref, new Integer(spinner.getSelectedItemPosition()));
					} else if (val.type == TYPE_CHECKBOX) {
						CheckBox checkbox = (CheckBox)val.view;
						et.putBoolean(val.pref, new Boolean(checkbox.isChecked()));
					}
				}
				// apply updates the in-memory preferences at once and writes to disk in the
				// background, so the listener below already reads the new values.
				et.apply();
				if (listener != null) {
					listener.onClick();
				}
				if (DialogConfig.this.AUTO_CLOSE) dismiss();
		    }
		});
	}
	
	
	/**
	 * Notified after the form values are saved; it takes no arguments, so the listener reads
	 * results from the preferences.
	 */
	public interface OnClickListener {
		public abstract void onClick();
	}

	public void setOnClickListener(OnClickListener _listener) {
		listener = _listener;
	}
	
	private OnClickListener listener;
	private Context context;
	
}
