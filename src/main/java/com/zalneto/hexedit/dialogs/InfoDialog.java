package com.zalneto.hexedit.dialogs;

import android.app.Activity;
import android.content.Context;

/**
 * A message with one button; warnings are shown red and bold. The body is the root InfoDialog.
 * show may be called from any thread.
 */
public class InfoDialog {
    private final String text;
    private final boolean warning;

    private InfoDialog(String text, boolean warning) {
        this.text = text;
        this.warning = warning;
    }

    public static InfoDialog getInstance(String text, boolean warning) {
        return new InfoDialog(text, warning);
    }

    public void show(final Context context) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override public void run() {
                new com.zalneto.hexedit.InfoDialog(context, text, warning).show();
            }
        });
    }
}
