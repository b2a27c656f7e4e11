/*
 * Builds a settings dialog from form items. Each add call only records an item in the form, and
 * show turns the recorded items into views. Items must therefore be added before show. The
 * positive button reads the current control values and passes them to the listener.
 */
package com.zalneto.hexedit.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * A settings form in a dialog. The controls start at the values given; the button hands every
 * value to the listener, which checks and stores them itself.
 */
public class DialogConfigTemplate {
    /**
     * One form per template, so items added after a show appear the next time show is called.
     */
    private final DialogConfigTemplateFragment form = new DialogConfigTemplateFragment();
    private String buttonText = "Ok";
    private OnClickListener listener;

    public interface OnClickListener {
        void onClick(ArrayList<DialogConfigTemplateFragment.Result> result);
    }

    public void addHeader(String text) {
        // A null tag and null label make the form draw bold text with no control, so a header adds
        // no result.
        form.add(text, null, null, null, 0, false);
    }

    public void addCheckBox(String descr, String tag, String label, boolean checked) {
        form.add(descr, tag, label, null, 0, checked);
    }

    public void addSpinner(String descr, String tag, String[] items, int selected) {
        // selected is ignored when it is outside the items array, and the first item stays
        // selected.
        form.add(descr, tag, null, items, selected, false);
    }

    public void setButtonText(String text) {
        buttonText = text;
    }

    public void setOnClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    public void show(Context context) {
        new AlertDialog.Builder(context)
                .setView(form.createView(context))
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // With no listener the button only closes the dialog.
                        if (listener != null) listener.onClick(form.getResult());
                    }
                })
                .show();
    }
}
