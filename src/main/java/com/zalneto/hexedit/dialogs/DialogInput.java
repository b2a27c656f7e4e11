/*
 * Shows a dialog with a single text field. The setters only store the title, starting text and
 * hint, and show applies them to a new EditText. Ok sends the field's text at the moment of the
 * tap to the listener. Cancel sends nothing.
 */
package com.zalneto.hexedit.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * A one-line text input; Ok hands the text ("" when empty) to the listener.
 */
public class DialogInput {
    /**
     * Each of these starts as "", so show works even when no setter is called.
     */
    private String title = "";
    private String text = "";
    private String hint = "";
    private OnClickListener listener;

    public interface OnClickListener {
        void onClick(String text);
    }

    public void setTittle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    /**
     * Only this setter returns the dialog, so it can be chained before show.
     */
    public DialogInput setOnClickListener(OnClickListener listener) {
        this.listener = listener;
        return this;
    }

    public void show(Context context) {
        final EditText edit = new EditText(context);
        // A single-line field, so Enter does not put a newline into the text.
        edit.setSingleLine(true);
        edit.setText(text);
        edit.setHint(hint);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(edit)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // Without a listener, Ok only closes the dialog.
                        if (listener != null) listener.onClick(edit.getText().toString());
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
