/*
 * Shows a modal wait screen as a separate activity. It picks the portrait or landscape class by
 * comparing display height to width. show() copies the message, button text, button visibility and
 * a cleared cancel_pending into the chosen class's static fields before starting it, because that
 * class reads them only in onCreate. The choice is kept so cancel() closes the same class that
 * show() started.
 */
package com.zalneto.hexedit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class ADialogWait {
    public static interface OnCancelListener {
        void onCancel();
    }

    /**
     * Set by each show() call. A square display, with equal height and width, counts as landscape.
     */
    static boolean ORIENTATION_PORTRAIT = false;
    private static OnCancelListener listener;

    /**
     * ctx must be an Activity, since it is cast to one for startActivity.
     */
    public static void show(Context ctx, String progress_text, String button_text, boolean show_button) {
        ORIENTATION_PORTRAIT = (Utils.get_display_height(ctx) > Utils.get_display_width(ctx));

        if (ORIENTATION_PORTRAIT) {
            ADialogWaitPortrait.MSG_TEXT = progress_text;
            ADialogWaitPortrait.BUTTON_TEXT = button_text;
            ADialogWaitPortrait.SHOW_BUTTON = show_button;
            ADialogWaitPortrait.cancel_pending = false;
            // The wrapper reads listener only when the button is pressed, so a setOnCancelListener
            // call made after show() still takes effect.
            ADialogWaitPortrait.setOnCancelListener(new ADialogWaitPortrait.OnCancelListener() {
                @Override
                public void onCancel() {
                    if (listener != null) listener.onCancel();
                }
            });

            ((Activity) ctx).startActivity(new Intent(ctx, ADialogWaitPortrait.class));
        } else {
            ADialogWaitLandscape.MSG_TEXT = progress_text;
            ADialogWaitLandscape.BUTTON_TEXT = button_text;
            ADialogWaitLandscape.SHOW_BUTTON = show_button;
            ADialogWaitLandscape.cancel_pending = false;
            ADialogWaitLandscape.setOnCancelListener(new ADialogWaitLandscape.OnCancelListener() {
                @Override
                public void onCancel() {
                    if (listener != null) listener.onCancel();
                }
            });
            ((Activity) ctx).startActivity(new Intent(ctx, ADialogWaitLandscape.class));
        }
    }

    public static void cancel() {
        // Goes by the orientation recorded at the last show(), not the current one, so a rotation
        // in between still reaches the started class.
        if (ORIENTATION_PORTRAIT) {
            ADialogWaitPortrait.cancel();
        } else {
            ADialogWaitLandscape.cancel();
        }
    }

    public static void setOnCancelListener(OnCancelListener l) {
        listener = l;
    }
}
