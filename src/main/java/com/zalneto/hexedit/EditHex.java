/*
 * Lays out a horizontal strip 120 pixels high holding one TextView, takes focus and asks for the
 * soft keyboard as soon as it is built. As a KeyListener reporting no input type, it writes the
 * character of each pressed key into that TextView and consumes no key events. The context must be
 * an Activity, because the keyboard request casts it to one.
 */
package com.zalneto.hexedit;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class EditHex extends LinearLayout  implements View.OnTouchListener, KeyListener  {


    private ArrayList<TextView> views = new ArrayList<TextView>();
    private Context context = null;

    public EditHex(Context context){

        super(context);
        this.context = context;

        TextView text = new TextView(context);
        views.add(text);

        LinearLayout.LayoutParams addrParams = new LayoutParams(LayoutParams.MATCH_PARENT, 120);
        this.setLayoutParams(addrParams);
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.addView(text);

        showSoftKeyboard(this);

    }

    public void showSoftKeyboard(View view) {
        if (view.requestFocus()) {
            // The cast throws ClassCastException if the view was built from a context that is not
            // an Activity.
            InputMethodManager imm = (InputMethodManager) ((Activity)context).getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public int getInputType() {
        // TYPE_NULL reports no editable text type to the input method.
        return InputType.TYPE_NULL;
    }

    @Override
    public boolean onKeyDown(View view, Editable text, int keyCode, KeyEvent event) {
        // KeyEvent.getNumber gives the number or symbol character of the key; only the latest key
        // is shown, replacing any earlier text.
        String str = "" + event.getNumber();
        views.get(0).setText(str);
        // Returning false leaves the event unconsumed so other handlers still receive it.
        return false;
    }

    @Override
    public boolean onKeyOther(View view, Editable text, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void clearMetaKeyState(View view, Editable content, int states) {
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        switch (event.getAction()) {
             case MotionEvent.ACTION_DOWN: {
                Toast.makeText(this.context, "aaa", 300).show();
             }
             break;
        }

        return false;
    }
}
