/*
 * Shows MSG_TEXT and an optional cancel button as a landscape wait screen styled for the current
 * theme. The caller fills in the static fields before starting it, and onCreate reads them once.
 * The static activity reference lets the static cancel() finish the live instance from outside.
 * cancel_pending covers a cancel that arrives before that instance exists.
 */
package com.zalneto.hexedit;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ADialogWaitLandscape extends Activity {
    public static interface OnCancelListener {
        void onCancel();
    }

    public static String MSG_TEXT = "";
    public static String BUTTON_TEXT;
    public static boolean SHOW_BUTTON = true;
    /**
     * Holds the last created instance and is never cleared, so once that instance finishes,
     * cancel() sees isFinishing() and sets cancel_pending instead.
     */
    public static Activity activity;
    /**
     * Set by a cancel() that came before the started instance was created; its onCreate then
     * finishes it. ADialogWait.show() clears it before each start.
     */
    static volatile boolean cancel_pending = false;
    private static OnCancelListener listener;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        // Recorded before any layout work, so cancel() calls from this point on finish this
        // instance directly.
        activity = this;

        setContentView(R.layout.activity_dialog_wait);

        LinearLayout layout1 = (LinearLayout) findViewById(R.id.layout1);
        Button button1 = (Button) findViewById(R.id.button1);
        TextView view1 = (TextView) findViewById(R.id.view1);

        // Only themes 0 and 1 are styled, and any other value keeps the layout's own backgrounds.
        // The button text colour is left to the layout here.
        switch (HexStaticVals.theme) {
            case 0: {
                button1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector));
                layout1.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.background_light)));
                break;
            }
            case 1: {
                button1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_button_selector_dark));
                layout1.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.background_dark)));
                break;
            }
        }

        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before the screen closes. The system back key goes to the
                // default onBackPressed and does not notify it.
                if (listener != null) {
                    listener.onCancel();
                }
                onBackPressed();
            }
        });
        view1.setText(MSG_TEXT);
        button1.setText(BUTTON_TEXT);
        // GONE rather than INVISIBLE, so the hidden button takes no space in the layout.
        if (!SHOW_BUTTON)
            button1.setVisibility(View.GONE);

        // Checked last, after the views are filled in. Finishing here closes the screen before the
        // user can interact with it.
        if (cancel_pending) {
            cancel_pending = false;
            finish();
        }
    }

    /**
     * Finishes the most recently created instance. When none exists yet or that one is already
     * closing, the instance started next finishes itself as soon as it is created.
     */
    public static void cancel() {
        if (activity == null || activity.isFinishing())
            cancel_pending = true;
        else
            activity.finish();
    }

    public static void setOnCancelListener(OnCancelListener l) {
        listener = l;
    }
}
