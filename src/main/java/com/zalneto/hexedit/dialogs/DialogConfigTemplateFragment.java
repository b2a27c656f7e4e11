/*
 * Holds the form items and turns them into Android views. add only stores an Item. createView
 * builds the widgets and saves each control in its Item. getResult later reads the values back
 * from those saved controls, so it returns an empty list until createView has run. A second
 * createView replaces the saved controls, and results then come from the newest view.
 */
package com.zalneto.hexedit.dialogs;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The form of a DialogConfigTemplate: headers, check boxes and spinners, and the values they hold.
 */
public class DialogConfigTemplateFragment {
    /**
     * The tag lets the listener match a result to the control it came from. The listener tells the
     * two kinds apart with instanceof.
     */
    public static class Result {
        public String tag;
    }

    public static class CheckboxResult extends Result {
        public boolean result;
    }

    public static class SpinnerResult extends Result {
        public int result;
    }

    private static class Item {
        String descr, tag, label;
        String[] items;
        int value;
        boolean checked;
        /**
         * Set by createView; stays null for headers and for items with neither spinner items nor a
         * label.
         */
        View view;
    }

    private final ArrayList<Item> items = new ArrayList<>();

    void add(String descr, String tag, String label, String[] spinnerItems, int value, boolean checked) {
        Item item = new Item();
        item.descr = descr;
        item.tag = tag;
        item.label = label;
        item.items = spinnerItems;
        item.value = value;
        item.checked = checked;
        items.add(item);
    }

    View createView(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels; at density 2.0 this gives 32 px at the sides and 16 px at the top and
        // bottom.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad / 2, pad, pad / 2);
        for (Item item : items) {
            // A description is shown above its control; a null or empty one adds no text.
            if (item.descr != null && !item.descr.isEmpty()) {
                TextView text = new TextView(context);
                text.setText(item.descr);
                // A null tag marks a header, so only headers are bold.
                if (item.tag == null) text.setTypeface(null, Typeface.BOLD);
                layout.addView(text);
            }
            // Spinner items win over a label when both are set.
            if (item.items != null) {
                Spinner spinner = new Spinner(context);
                spinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, item.items));
                // For example, value 3 with two items keeps the spinner's default first entry.
                if (item.value >= 0 && item.value < item.items.length) spinner.setSelection(item.value);
                item.view = spinner;
                layout.addView(spinner);
            } else if (item.label != null) {
                CheckBox check = new CheckBox(context);
                check.setText(item.label);
                check.setChecked(item.checked);
                item.view = check;
                layout.addView(check);
            }
        }
        // Wrapped in a ScrollView so a long form can be scrolled inside the dialog.
        ScrollView scroll = new ScrollView(context);
        scroll.addView(layout);
        return scroll;
    }

    /** One result a check box or spinner, headers give none. */
    ArrayList<Result> getResult() {
        // Results come in the order the items were added.
        ArrayList<Result> result = new ArrayList<>();
        for (Item item : items) {
            if (item.view instanceof CheckBox) {
                CheckboxResult r = new CheckboxResult();
                r.tag = item.tag;
                r.result = ((CheckBox) item.view).isChecked();
                result.add(r);
            } else if (item.view instanceof Spinner) {
                SpinnerResult r = new SpinnerResult();
                r.tag = item.tag;
                // Returns the position in the items array, not the text.
                r.result = ((Spinner) item.view).getSelectedItemPosition();
                result.add(r);
            }
        }
        return result;
    }
}
