/*
 * Adds editing on top of the hex viewer fragment: a toolbar of six image buttons, keyboard cursor
 * and selection movement, copying to an app-wide byte buffer and the system clipboard, and
 * overwrite, insert, delete, zero-fill, length change, undo and save of the open file. The
 * selection lives in the HexValsEdit tab held in now_vals as START_CHANGE and STOP_CHANGE. The
 * copy, cut, paste, cut-file and select actions read that pair as an inclusive range after
 * ordering its two ends with min and max. Each action that changes the file shows a blocking
 * progress indicator and calls the HexValsEdit method on a new thread. It then returns to the UI
 * thread to hide the indicator, report a failure code through Errors and redraw with showTab.
 * show_panel and the panel actions rely on the fields that onCreateView sets, so it must run
 * first.
 */
package com.zalneto.hexedit.hexviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalneto.hexedit.errors.Errors;
import com.zalneto.hexedit.hexeditor.*;
import com.zalneto.hexedit.HexStaticVals;
import com.zalneto.hexedit.R;
import com.zalneto.hexedit.Utils;
import com.zalneto.hexedit.dialogs.DialogProgress;
import com.zalneto.hexedit.dialogs.InfoDialog;
import com.zalneto.hexedit.dialogs.MyDialogFragment;
import com.zalneto.hexedit.dialogs.TemplateProgressActivity;

import java.util.Arrays;

/**
 * Editor fragment
 */
public class HexFragmentEditor extends HexFragmentViewer {

    /**
     * The six toolbar buttons, found in onCreateView and wired by add_panel_listeners to edit,
     * copy, cut, paste, select-range and cut-file, in that order.
     */
    private ImageButton ibutton1, ibutton2, ibutton3, ibutton4, ibutton5, ibutton6;
    /**
     * Container of the buttons; show_panel hides and shows it together with them.
     */
    private LinearLayout panel;
    /**
     * Toolbar icons, loaded and tinted for the current theme by init_icons before
     * add_panel_listeners sets them as button backgrounds.
     */
    private Drawable panel_edit, panel_copy, panel_macro, panel_cut,
            panel_paste, panel_cut_file, panel_select;

    /**
     * Separator colour chosen per theme in init_icons; for a theme other than 0 or 1 it keeps its
     * previous value, which is 0 (fully transparent) on the first call.
     */
    private int separator_color;
    /**
     * The tab on screen; showTab keeps it in sync, and most actions return early when it is null.
     */
    public HexValsEdit now_vals;
    /**
     * Taken once when the class loads and shared by every instance, so each show and hide of the
     * blocking progress indicator refers to the same id.
     */
    private static int progress_id = DialogProgress.getID();
    /**
     * Last state passed to show_panel; onCreateView reapplies it so a recreated view keeps the
     * toolbar shown or hidden as before.
     */
    private boolean SHOW_PANEL = false;

    @Override
    public HexValsEdit getNowVals() {
        return now_vals;
    }

    @Override
    public HexValsEdit creatTab(String fullname) {
        HexValsEdit temp = new HexValsEdit(fullname);
        setValsListeners(temp);
        temp.init();
        return temp;
    }

    public void showTab(HexValsEdit tab_) {
        // Records the tab before the viewer draws it, so key and panel actions started afterwards
        // operate on the tab on screen.
        now_vals = tab_;
        super.showTab(tab_);
    }

    private void init_icons()
    {
        // Loads every icon and tints it with SRC_ATOP, which keeps the icon's shape and paints the
        // tint colour over its opaque pixels only.
        Resources res = context.getResources();
        // icons
        panel_edit = res.getDrawable(R.drawable.edit);
        panel_copy = res.getDrawable(R.drawable.copy);
        panel_macro = res.getDrawable(R.drawable.actions);
        panel_cut = res.getDrawable(R.drawable.cut);
        panel_paste = res.getDrawable(R.drawable.paste);
        panel_cut_file = res.getDrawable(R.drawable.cut_file);
        panel_select = res.getDrawable(R.drawable.select);

        // Theme 0 gets dark grey icons and separator, theme 1 white icons and a light grey
        // separator; any other theme leaves the icons untinted.
        switch (HexStaticVals.theme)
        {
            case 0:
                separator_color = 0xFF333333;
                panel_edit.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
                panel_macro.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
                panel_cut.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
                panel_paste.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
                panel_cut_file.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
                panel_select.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
                panel_copy.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
                break;
            case 1:
                separator_color = 0xFFBABABA;
                panel_edit.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                panel_macro.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                panel_cut.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                panel_paste.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                panel_cut_file.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                panel_select.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                panel_copy.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Must run before the separator colour and add_panel_listeners below, both of which read
        // the colour and drawables it sets.
        init_icons();

        View v;
        // Tablets get their own layout; any unknown device value falls back to the phone layout.
        switch (HexStaticVals.device)
        {
            case HexStaticVals.DEV_PHONE:
                v = inflater.inflate(R.layout.activity_hex, container, false);
                break;
            case HexStaticVals.DEV_TABLE:
                v = inflater.inflate(R.layout.activity_hex_tab, container, false);
                break;
            default:
                v = inflater.inflate(R.layout.activity_hex, container, false);
                break;
        }

        // super:
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.layout);
        // The viewer's own view is built and nested inside this layout's R.id.layout container, so
        // the editor toolbar sits around it; hexView is used in this method only after this call.
        View super_v = super.onCreateView(inflater, container, savedInstanceState);
        layout.addView(super_v);

        // Hardware keyboard handling, on key-down only: Ctrl with Z, C, V or X runs undo, copy,
        // paste or cut, Ctrl with any other key does nothing, and without Ctrl every key goes to
        // keyboardEnter, which acts only on arrows.
        hexView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean flag = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (event.isCtrlPressed()) {
                        // Matches the printed label of the key rather than its key code, so the
                        // shortcut follows the letter shown on the key.
                        switch (event.getDisplayLabel())
                        {
                            case 'Z':
                                go_back();
                                break;
                            case 'C':
                                copy();
                                break;
                            case 'V':
                                paste();
                                break;
                            case 'X':
                                cut();
                                break;
                            default:
                                break;
                        }
                    } else
                        keyboardEnter(keyCode, event);
                    // Returning true for the four arrow keys consumes them so the default handling
                    // does not also move focus away from hexView; with Ctrl held they are consumed
                    // without moving the cursor. All other keys, and every key-up, return false.
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            flag = true;
                            break;
                        default:
                            break;
                    }
                }
                return flag;
            }
        });
        // Whenever the viewer reports a selection change, the toolbar appears if something is
        // selected and hides otherwise.
        super.setOnSelectListener(new HexFragmentSimple.OnSelectListener() {
            @Override
            public void onSelect(boolean select, long start, long stop) {
                show_panel(select);
            }
        });

        ibutton1 = v.findViewById(R.id.imageButton1);
        ibutton2 = v.findViewById(R.id.imageButton2);
        ibutton3 = v.findViewById(R.id.imageButton3);
        ibutton4 = v.findViewById(R.id.imageButton4);
        ibutton5 = v.findViewById(R.id.imageButton5);
        ibutton6 = v.findViewById(R.id.imageButton6);
        panel = v.findViewById(R.id.panel);

        // set separator color:
        View separator = v.findViewById(R.id.separator_view);
        // Uses the colour init_icons chose for the theme.
        separator.setBackgroundColor(separator_color);

        add_panel_listeners();
        // Reapplies the stored panel state; on the first creation SHOW_PANEL is false, so the
        // toolbar starts hidden.
        show_panel(SHOW_PANEL);

        return v;
    }

    /**
     * Keyboard enter
     *
     * @param keyCode keyCode
     * @param event KeyEvent
     */
    public void keyboardEnter(int keyCode, KeyEvent event) {
        // w_col and h_col come from hexView; their product is used below as the number of bytes
        // visible on one screen, starting at NOW_POS.
        int w_col = hexView.get_w_col();
        int h_col = hexView.get_h_col();
        // Only the four arrow keys move the cursor; every other key reaching here is ignored.
        if (keyCode != KeyEvent.KEYCODE_DPAD_UP &&
                keyCode != KeyEvent.KEYCODE_DPAD_DOWN &&
                keyCode != KeyEvent.KEYCODE_DPAD_RIGHT &&
                keyCode != KeyEvent.KEYCODE_DPAD_LEFT)
            return;
        if (now_vals == null)
            return;
        // With no active change the cursor is first placed near the middle of the screen. Example:
        // NOW_POS 256, w_col 16, h_col 20 gives 256 + 160 - 8 - 1 = 407, column 7 of row 9 counted
        // from 0; the arrow below then moves it from there.
        if (!now_vals.CHANGE)
            now_vals.START_CHANGE = (now_vals.NOW_POS + w_col * h_col / 2 - w_col / 2) - 1;
        boolean push_up = false;
        // Shift grows the selection: up and left pull START_CHANGE back, down and right push
        // STOP_CHANGE forward. The up and left guards keep START_CHANGE from going below 0; the
        // forward moves are not checked against FILE_SIZE here.
        if (event.isShiftPressed()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    now_vals.CHANGE = true;
                    if (now_vals.START_CHANGE >= w_col)
                        now_vals.START_CHANGE = now_vals.START_CHANGE - w_col;
                    push_up = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    now_vals.CHANGE = true;
                    now_vals.STOP_CHANGE = now_vals.STOP_CHANGE + w_col;
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    now_vals.CHANGE = true;
                    if (now_vals.START_CHANGE >= 1)
                        now_vals.START_CHANGE = now_vals.START_CHANGE - 1;
                    push_up = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    now_vals.CHANGE = true;
                    now_vals.STOP_CHANGE = now_vals.STOP_CHANGE + 1;
                    break;
                default:
                    break;
            }
            // Keeps START_CHANGE at or below STOP_CHANGE so the range stays ordered for the scroll
            // checks and for later actions.
            if (now_vals.STOP_CHANGE < now_vals.START_CHANGE) {
                long temp = now_vals.START_CHANGE;
                now_vals.START_CHANGE = now_vals.STOP_CHANGE;
                now_vals.STOP_CHANGE = temp;
            }
            // push_up is set for up and left, so the screen follows whichever end just moved: the
            // start for backward moves, the stop for forward ones. An end one full screen or more
            // past NOW_POS scrolls down one step, an end before NOW_POS scrolls up one step.
            if (push_up) {
                if ((now_vals.START_CHANGE - now_vals.NOW_POS) >= (w_col * h_col))
                    hexView.scrollDown(1);
                else if (now_vals.START_CHANGE < now_vals.NOW_POS)
                    hexView.scrollUp(1);
            } else {
                if ((now_vals.STOP_CHANGE - now_vals.NOW_POS) >= (w_col * h_col))
                    hexView.scrollDown(1);
                else if (now_vals.STOP_CHANGE < now_vals.NOW_POS)
                    hexView.scrollUp(1);
            }
        } else {
            // Without Shift the selection collapses to a single byte: the arrow moves START_CHANGE
            // and STOP_CHANGE is then set equal to it.
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    now_vals.CHANGE = true;
                    if (now_vals.START_CHANGE >= w_col)
                        now_vals.START_CHANGE = now_vals.START_CHANGE - w_col;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    now_vals.CHANGE = true;
                    now_vals.START_CHANGE = now_vals.START_CHANGE + w_col;
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    now_vals.CHANGE = true;
                    if (now_vals.START_CHANGE >= 1)
                        now_vals.START_CHANGE = now_vals.START_CHANGE - 1;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    now_vals.CHANGE = true;
                    now_vals.START_CHANGE = now_vals.START_CHANGE + 1;
                    break;
                default:
                    break;
            }
            now_vals.STOP_CHANGE = now_vals.START_CHANGE;
            // Scrolls one step when the cursor leaves the visible span; e.g. with NOW_POS 256 and
            // 320 visible bytes, a cursor at 576 scrolls down and one at 255 scrolls up.
            if ((now_vals.START_CHANGE - now_vals.NOW_POS) >= (w_col * h_col))
                hexView.scrollDown(1);
            else if (now_vals.START_CHANGE < now_vals.NOW_POS)
                hexView.scrollUp(1);
        }
        // Redraws through the viewer's showTab; now_vals already holds this tab, so the overriding
        // showTab would only repeat that assignment.
        super.showTab(now_vals);
        // Any arrow move leaves a selection in place, so the toolbar is shown.
        show_panel(true);
    }

    /**
     *
     * @param button button
     * @param listener OnClickListener
     * @param msg message
     */
    private void set_button_listeners(ImageButton button, View.OnClickListener listener, final String msg)
    {
        // set OnClickListener
        button.setOnClickListener(listener);

        // set OnLongClickListener
        button.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // A long press shows the button's label as a message; returning true consumes the
                // press so the click action does not run as well.
                show_msg(msg);
                return  true;
            }
        });
    }

    /**
     * Add panel listeners
     */
    private void add_panel_listeners()
    {
        Utils.buttonEffect(ibutton1);
        Utils.buttonEffect(ibutton2);
        Utils.buttonEffect(ibutton3);
        Utils.buttonEffect(ibutton4);
        Utils.buttonEffect(ibutton5);
        Utils.buttonEffect(ibutton6);

        // setting panel
        ibutton1.setBackgroundDrawable(panel_edit);
        ibutton2.setBackgroundDrawable(panel_copy);
        ibutton3.setBackgroundDrawable(panel_cut);
        ibutton4.setBackgroundDrawable(panel_paste);
        ibutton5.setBackgroundDrawable(panel_select);
        ibutton6.setBackgroundDrawable(panel_cut_file);

        // change panel background
        switch (HexStaticVals.theme)
        {
            // Only theme 1 changes the panel background, to dark grey; other themes keep the
            // background from the layout.
            case 0:
                break;
            case 1:
                panel.setBackgroundColor(Color.rgb(48, 48, 48));
                break;
            default:
                break;
        }

        int size;
        int margin;
        int margin2;
        // Button size and spacing converted from dp to pixels per device: phones use 30 dp
        // buttons, 10 dp vertical margins and 20 dp gaps, tablets 45, 15 and 28; unknown devices
        // use the phone values.
        switch (HexStaticVals.device)
        {
            case HexStaticVals.DEV_PHONE:
                size = Utils.dp_to_px(context, 30);
                margin = Utils.dp_to_px(context, 10);
                margin2 = Utils.dp_to_px(context, 20);
                break;
            case HexStaticVals.DEV_TABLE: // tablet
                size = Utils.dp_to_px(context, 45);
                margin = Utils.dp_to_px(context, 15);
                margin2 = Utils.dp_to_px(context, 28);
                break;
            default:
                size = Utils.dp_to_px(context, 30);
                margin = Utils.dp_to_px(context, 10);
                margin2 = Utils.dp_to_px(context, 20);
                break;
        }

        // make panel smaller
        LinearLayout.LayoutParams params_small =
                new LinearLayout.LayoutParams(size, size);
        // The first button has no left margin; each later one uses params_small2, whose left
        // margin margin2 forms the gap between buttons. Since one LayoutParams object is shared by
        // five buttons, changing it later would affect all five.
        params_small.setMargins(0, margin, 0, margin);
        LinearLayout.LayoutParams params_small2 =
                new LinearLayout.LayoutParams(size, size);
        params_small2.setMargins(margin2, margin, 0, margin);
        ibutton1.setLayoutParams(params_small);
        ibutton2.setLayoutParams(params_small2);
        ibutton3.setLayoutParams(params_small2);
        ibutton4.setLayoutParams(params_small2);
        ibutton5.setLayoutParams(params_small2);
        ibutton6.setLayoutParams(params_small2);

        // set listeners
        set_button_listeners(ibutton1, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit_open();
            }
        }, "Edit");
        set_button_listeners(ibutton2, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copy();
            }
        }, "Copy");
        set_button_listeners(ibutton3, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cut();
            }
        }, "Cut");
        set_button_listeners(ibutton4, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paste();
            }
        }, "Paste");
        set_button_listeners(ibutton5, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_select_dialog();
            }
        }, "Select panel");
        set_button_listeners(ibutton6, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the lower end of the selection, whichever of START_CHANGE and STOP_CHANGE
                // is smaller, as the position for cut_file.
                cut_file(Math.min(now_vals.START_CHANGE, now_vals.STOP_CHANGE));
            }
        }, "Cut file");
    }

    /**
     * Show panel
     *
     * @param show on/ off panel
     */
    public void show_panel(boolean show)
    {
        if (show) {
            ibutton1.setVisibility(View.VISIBLE);
            ibutton2.setVisibility(View.VISIBLE);
            ibutton3.setVisibility(View.VISIBLE);
            ibutton4.setVisibility(View.VISIBLE);
            ibutton5.setVisibility(View.VISIBLE);
            ibutton6.setVisibility(View.VISIBLE);
            panel.setVisibility(View.VISIBLE);
        } else {
            panel.setVisibility(View.GONE);
            ibutton1.setVisibility(View.GONE);
            ibutton2.setVisibility(View.GONE);
            ibutton3.setVisibility(View.GONE);
            ibutton4.setVisibility(View.GONE);
            ibutton5.setVisibility(View.GONE);
            ibutton6.setVisibility(View.GONE);
        }
        // Focus goes back to hexView after every toggle so its key listener keeps receiving arrows
        // and Ctrl shortcuts.
        hexView.requestFocus(); // for keyboard input
        // Stored so onCreateView can restore the same state on a new view.
        SHOW_PANEL = show;
    }

    /**
     * Opens a dialog where the selection can be typed as two hexadecimal addresses; both fields
     * start with the current range, lower end first.
     */
    private void show_select_dialog()
    {
        final Dialog dialog = new Dialog(context);
        dialog.getWindow();
        // A window feature must be requested before content is set, so this call has to stay ahead
        // of setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // dialog without title
        dialog.setContentView(R.layout.dialog_select);
        dialog.setCancelable(true);
        // Back dismisses the dialog, a touch outside it does not.
        dialog.setCanceledOnTouchOutside(false);

        Button OK_button = (Button) dialog.findViewById(R.id.button1);
        final EditText start = (EditText) dialog.findViewById(R.id.editText1);
        final EditText stop = (EditText) dialog.findViewById(R.id.editText2);

        // Radix 16 writes lower-case hex with no prefix, e.g. 255 becomes "ff".
        start.setText(Long.toString(Math.min(now_vals.START_CHANGE, now_vals.STOP_CHANGE),
                16));
        stop.setText(Long.toString(Math.max(now_vals.START_CHANGE, now_vals.STOP_CHANGE),
                16));

        // Defaults for phones and unknown devices; DEV_PHONE falls through to default, and only
        // DEV_TABLE gets 18 sp text in 150 dp wide fields.
        int text_size = 15;
        int width = 100;
        switch (HexStaticVals.device)
        {
            case HexStaticVals.DEV_PHONE:
            default:
                break;
            case HexStaticVals.DEV_TABLE:
                text_size = 18;
                width = 150;
                break;
        }
        start.setTextSize(TypedValue.COMPLEX_UNIT_SP, text_size);
        start.getLayoutParams().width = Utils.dp_to_px(context, width);

        stop.setTextSize(TypedValue.COMPLEX_UNIT_SP, text_size);
        stop.getLayoutParams().width = Utils.dp_to_px(context, width);


        // listener for find button
        OK_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String start_v = start.getText().toString();
                    String stop_v = stop.getText().toString();

                    // Parses both fields as hexadecimal; an empty field, non-hex characters or a
                    // value too large for a long throws NumberFormatException, handled below.
                    long start_otp = Long.parseLong(start_v, 16);
                    long stop_otp = Long.parseLong(stop_v, 16);

                    // The two addresses may be typed in either order; e.g. "1a" and "10" select
                    // 0x10 to 0x1a inclusive.
                    long start_ = Math.min(start_otp, stop_otp);
                    long stop_ = Math.max(start_otp, stop_otp);


                    setSelection(true, start_, stop_);
                    goToSelection();

                    // Reached only after a successful parse and selection, so a bad entry leaves
                    // the dialog open for correction.
                    dialog.cancel();
                } catch (Exception ignore) {
                    // Any exception in the block, including one from setSelection or
                    // goToSelection, ends here with a short message while the dialog stays open.
                    Toast.makeText(context,
                            "Incorrect address", Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialog.show();
    }

    /**
     * Asks for confirmation, then saves now_vals on a worker thread; a result of 0 counts as
     * success, and any other code is shown as an error through Errors.
     */
    public void save()
    {
        MyDialogFragment dialogFragment = new MyDialogFragment();
        dialogFragment.setDialogCreator(new MyDialogFragment.OnCreateDialog() {
            @Override
            public Dialog onCreateDialog() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Are you sure want to save changes?");
                builder.setMessage("Please note: you can not roll back changes after saving!");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // show a progress action
                        ((TemplateProgressActivity)context).showProgressBlk(progress_id,
                                context,
                                "Save...");
                        // The save runs off the UI thread while the progress indicator is shown;
                        // context must be both a TemplateProgressActivity and an Activity, or
                        // these casts throw ClassCastException.
                        Runnable t = new Runnable() {
                            public void run() {
                                final int save_result = now_vals.save();

                                ((Activity)context).runOnUiThread(new Runnable() {
                                    public void run() {
                                        // hide a progress action
                                        ((TemplateProgressActivity)context)
                                                .hideProgressBlk(context,
                                                progress_id);

                                        // The other actions here treat only negative codes as
                                        // failure, but save is judged by equality with 0; on
                                        // success clear() is called on the tab before it is
                                        // redrawn.
                                        if (save_result == 0) {
                                            now_vals.clear();
                                            Toast.makeText(context,
                                                    "Successful", Toast.LENGTH_SHORT).show();
                                        } else {
                                            InfoDialog dialog = InfoDialog.getInstance(
                                                    "Error: "+ Errors.get_error_string(save_result),
                                                    true
                                            );
                                            dialog.show(context);
                                        }

                                        // Redraws in both outcomes so the view shows the file as
                                        // it now stands.
                                        showTab(now_vals); // show data
                                    }
                                });
                            }
                        };
                        Thread threadI = new Thread(t);
                        threadI.start();
                    }
                });
                // Cancel adds nothing; the dialog simply closes.
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                return builder.create();
            }
        });
        dialogFragment.show(context);
    }


    /**
     * Go back
     */
    public void go_back()
    {
        // Undo of the last change held by the tab; returns early without a tab or without an open
        // file.
        if (now_vals == null)
            return;
        if (!now_vals.isFileOpened())
            return;

        // show a progress action
        ((TemplateProgressActivity)context).showProgressBlk(progress_id,
                context,
                "Roll back...");
        Runnable t = new Runnable() {
            public void run() {
                final int result = now_vals.go_back();
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        // hide a progress action
                        ((TemplateProgressActivity)context)
                                .hideProgressBlk(context,
                                        progress_id);

                        // Only negative results are errors; zero and positive results just lead to
                        // the redraw.
                        if (result < 0) {
                            InfoDialog dialog = InfoDialog.getInstance(
                                    "Error: "+ Errors.get_error_string(result),
                                    true
                            );
                            dialog.show(context);
                        }

                        showTab(now_vals);
                    }
                });
            }
        };
        Thread threadI = new Thread(t);
        threadI.start();
    }

    /**
     * Cut file
     *
     * @param start start
     */
    private void cut_file(final long start)
    {
        // Sends the given position to edit_length on a worker thread, with the same progress,
        // error and redraw handling as the other file actions.
        if (now_vals == null)
            return;
        if (!now_vals.isFileOpened())
            return;

        // show a progress action
        ((TemplateProgressActivity)context).showProgressBlk(progress_id, context,
                "Edit...");

        Runnable t = new Runnable() {
            public void run() {
                final int result = now_vals.edit_length(start);

                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        // hide a progress action
                        ((TemplateProgressActivity)context)
                                .hideProgressBlk(context, progress_id);

                        if (result < 0) {
                            InfoDialog dialog = InfoDialog.getInstance(
                                    "Error: "+ Errors.get_error_string(result),
                                    true
                            );
                            dialog.show(context);
                        }

                        showTab(now_vals);
                    }
                });
            }

        };
        Thread threadI = new Thread(t);
        threadI.start();
    }


    /**
     * Copy
     */
    private void copy()
    {
        // Runs synchronously on the UI thread, filling the app buffer first and then, depending on
        // the when_copy setting, the system clipboard as text.
        if (now_vals == null)
            return;
        if (!now_vals.isFileOpened())
            return;

        // Example: START_CHANGE 0x2F and STOP_CHANGE 0x20 give start 0x20, stop 15 after the
        // subtraction, and length 16. From here on stop is the offset of the last byte inside the
        // block, not a file address.
        long start = Math.min(now_vals.START_CHANGE, now_vals.STOP_CHANGE);
        long stop = Math.max(now_vals.START_CHANGE, now_vals.STOP_CHANGE);
        stop -= start;
        long length = stop + 1;

        // Blocks over 0x10000 (65536) bytes are refused before any buffer is allocated, so the
        // previous app buffer is left as it was.
        if (length > 0x10000) {
            InfoDialog dialog = InfoDialog.getInstance(
                    "Block larger than 0x10000 cannot be copied",
                    false
            );
            dialog.show(context);
            return;
        }
        // copy to app memory
        HexStaticVals.CLIPBORD = new byte[(int) length];
        // CLIPBORD has already been replaced by the new array when read is asked for its length in
        // bytes at start, so after a failed read that new array is still what paste will find.
        int copy_result = now_vals.read(HexStaticVals.CLIPBORD, start, HexStaticVals.CLIPBORD.length);
        if (copy_result < 0) {
            InfoDialog dialog = InfoDialog.getInstance(
                    "Error: "+ Errors.get_error_string(copy_result),
                    true
            );
            dialog.show(context);
            return;
        }

        byte[] app_clipboard = HexStaticVals.CLIPBORD;

        // copy to clipboard
        int when_copy = mSettings.getInt("when_copy", 0);
        // when_copy 4 keeps the data in the app buffer only; the setting reads as 0 when it was
        // never stored.
        if (when_copy == 4)
            return;

        // decode
        if (stop > 0x4000) {
            // Applies when stop exceeds 0x4000, i.e. for blocks of 0x4002 bytes or more; the bytes
            // are already in the app buffer and only the text copy is skipped.
            InfoDialog dialog = InfoDialog.getInstance(
                    "Block larger than 0x4000 will not available in the clipboard as text" + "\n" +
                            "You can change the option \"Settings->Other options->When Copy\" to " +
                            "\"Nothing to the clipboard\" and copy data to app buffer only",
                    false
            );
            dialog.show(context);
            return;
        }

        StringBuilder result_string_mem = new StringBuilder();
        // Walks the block by offset from 0 to stop inclusive, turning bytes into text according to
        // when_copy.
        for (int i = 0; i <= stop; i++) {
            String temp_string = "";
            switch (when_copy) {
                // Modes 0 and 1 format each byte with the viewer's number mode: 0 hex, 1 decimal,
                // 2 octal; any other mode yields an empty string for the byte.
                case 0:
                case 1:
                    switch (mode_dec_hex) {
                        case 0:
                            temp_string = to_hex_char(app_clipboard[i]);
                            break;
                        case 1:
                            temp_string = to_dec_oct_char(app_clipboard[i], 10);
                            break;
                        case 2:
                            temp_string = to_dec_oct_char(app_clipboard[i],  8);
                            break;
                        default:
                            temp_string = "";
                            break;
                    }
                    // Mode 0 follows each value with a space, mode 1 runs the values together; the
                    // case 0 branch falls through into the break under default.
                    switch (when_copy) {
                        case 0:
                            temp_string += " ";
                            result_string_mem.append(temp_string);
                        default:
                            break;
                        case 1:
                        {
                            result_string_mem.append(temp_string);
                            break;
                        }
                    }
                    break;
                case 2:
                {
                    // Decodes one group of Encoding.encoding_bytes bytes and keeps its first char.
                    // The skip below plus the loop's i++ step exactly one group forward; bytes
                    // short of a whole group at the end are dropped.
                    byte[] bytes = new byte[Encoding.encoding_bytes];
                    if (i + bytes.length > app_clipboard.length)
                        break;
                    System.arraycopy(app_clipboard, i, bytes, 0, bytes.length);
                    temp_string = Encoding.getString(bytes, 0, bytes.length);
                    result_string_mem.append(temp_string.charAt(0));
                    i += bytes.length - 1;
                    break;
                }
                case 3:
                    // Mode 3 maps each byte to the char with the same unsigned value, 0 to 255, so
                    // 0xE9 becomes U+00E9.
                    temp_string = (char) (app_clipboard[i] & 0xFF) + "";
                    result_string_mem.append(temp_string);
                    break;
                // Any other when_copy value appends nothing, so the clipboard receives an empty
                // string.
                default:
                    break;
            }
        }
        String clip_text = result_string_mem.toString();
        try {
            ClipboardManager cm = (ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            // Uses the text API of android.content.ClipboardManager; a RuntimeException from the
            // clipboard service is swallowed, leaving the app buffer as the only copy.
            cm.setText(clip_text);
        } catch (RuntimeException ignore) {
        }
    }

    /**
     * Type 0 deletes the selected range, type 1 overwrites it with zeros; with copy set the range
     * first goes through copy().
     */
    private void cut(int type, boolean copy)
    {
        if (now_vals == null)
            return;
        if (!now_vals.isFileOpened())
            return;
        // copy() returns nothing, so the delete or fill below runs whether the copy succeeded,
        // failed or was refused for size.
        if (copy)
            copy();

        long start = Math.min(now_vals.START_CHANGE, now_vals.STOP_CHANGE);
        long stop = Math.max(now_vals.START_CHANGE, now_vals.STOP_CHANGE);
        switch (type)
        {
            case 0: // delete
                // A FILE_SIZE of Long.MAX_VALUE marks an unknown size, for which deletion is
                // refused.
                if (now_vals.FILE_SIZE == Long.MAX_VALUE) {
                    show_msg("Unknown file size");
                    return;
                }
                delete(start, stop);
                break;
            case 1: // fill zero
            {
                // The long span is cast to int; a span of 0x80000000 bytes becomes
                // Integer.MIN_VALUE and is caught by the check below.
                int length = (int) (stop - start + 1);
                if (length < 0) {
                    InfoDialog dialog = InfoDialog.getInstance(
                            "Error: it is impossible to edit more than 0x7fffffff bytes in one operation",
                            true
                    );
                    dialog.show(context);
                    return;
                }
                byte[] zero = new byte[length];
                Arrays.fill(zero, (byte) 0);
                // Overwrites in place from start; the last argument is the inclusive end that edit
                // selects afterwards.
                edit(zero, start, start + zero.length - 1);
                break;
            }
            default:
                break; // never
        }
    }

    /**
     * Cut
     * T: copy && delete, delete, copy && fill zero, fill zero
     */
    private void cut()
    {
        // Menu position maps to (type, copy): 0 to (0, true), 1 to (0, false), 2 to (1, true), 3
        // to (1, false).
        final String[] my_items =  {"Copy and delete block",
                                    "Delete block",
                                    "Copy and fill zero",
                                    "Fill zero"};
        MyDialogFragment dialogFragment = new MyDialogFragment();
        dialogFragment.setDialogCreator(new MyDialogFragment.OnCreateDialog() {
            @Override
            public Dialog onCreateDialog() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setItems(my_items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                cut(0, true);
                                break;
                            case 1:
                                cut(0, false);
                                break;
                            case 2:
                                cut(1, true);
                                break;
                            case 3:
                                cut(1, false);
                                break;
                            default:
                                break;
                        }
                        dialog.cancel();
                    }
                });
                return builder.create();
            }
        });
        dialogFragment.show(context);
    }

    /**
     * Paste
     */
    private void paste(final boolean ins)
    {
        // With ins false the app buffer overwrites bytes from the lower end of the selection, with
        // ins true it is inserted there; the whole buffer is written either way, whatever the
        // length of the selection.
        if (now_vals == null)
            return;
        if (!now_vals.isFileOpened())
            return;

        final long start = Math.min(now_vals.START_CHANGE, now_vals.STOP_CHANGE);
        long stop = Math.max(now_vals.START_CHANGE, now_vals.STOP_CHANGE);
        // The buffer reference is taken now, so a later copy that assigns a new CLIPBORD array
        // does not change what the worker thread writes.
        final byte[] clip = HexStaticVals.CLIPBORD;

        // null means no copy has filled the app buffer yet, so the user is told to copy first.
        if (clip == null) {
            show_msg("You need to copy before");
            return;
        }
        // Both modes are refused while the file size is unknown, marked by Long.MAX_VALUE.
        if (now_vals.FILE_SIZE == Long.MAX_VALUE) {
            show_msg("Unknown file size");
            return;
        }

        // start writing
        // show a progress action
        ((TemplateProgressActivity)context).showProgressBlk(progress_id, context,
                "Paste...");

        Runnable t = new Runnable() {
            public void run() {
                final int res;
                if (!ins) {
                    // Overwrite writes clip.length bytes starting at start.
                    res = now_vals.edit_bytes(clip, start, clip.length);
                } else {
                    // Insert goes through paste_block, the same call insert_bytes uses; the
                    // message shown before it says the original file changes but can be rolled
                    // back.
                    res = now_vals.paste_block(start, clip);
                }

                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        // hide a progress action
                        ((TemplateProgressActivity)context)
                                .hideProgressBlk(context, progress_id);

                        if (res < 0) {
                            InfoDialog dialog = InfoDialog.getInstance(
                                    "Error: " + Errors.get_error_string(res),
                                    true
                            );
                            dialog.show(context);
                        }

                        // Unlike edit and insert_bytes, pasting leaves the selection as it was.
                        showTab(now_vals);
                    }
                });
            }

        };
        Thread threadI = new Thread(t);
        threadI.start();
    }

    /**
     * Paste
     *
     * T: overwrite, insert
     */
    private void paste()
    {
        // Overwrite runs at once; Insert first asks for confirmation in a second dialog and runs
        // only on Ok.
        final String[] my_items = {"Overwrite", "Insert"};

        MyDialogFragment dialogFragment = new MyDialogFragment();
        dialogFragment.setDialogCreator(new MyDialogFragment.OnCreateDialog() {
            @Override
            public Dialog onCreateDialog() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // show warning | clipboard elements
                builder.setItems(my_items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                paste(false);
                                dialog.cancel();
                                break;
                            case 1:
                                MyDialogFragment f = new MyDialogFragment();
                                f.setDialogCreator(new MyDialogFragment.OnCreateDialog() {
                                    @Override
                                    public Dialog onCreateDialog() {
                                        AlertDialog.Builder b = new AlertDialog.Builder(context);

                                        b.setMessage("This operation will change original file, but you will be able to roll back changes\n\n" +
                                                "More in help (editing section)");
                                        b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                paste(true);
                                            }
                                        });
                                        b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });

                                        return b.create();
                                    }
                                });
                                f.show(context);
                                break;
                        }
                    }
                });

                // create alert dialog
                return builder.create();
            }
        });
        dialogFragment.show(context);
    }

    /**
     * Removes bytes start to stop inclusive through delete_block on a worker thread, with the same
     * progress and error handling as the other file actions; the selection is not reset
     * afterwards.
     */
    private void delete(final long start, final long stop)
    {
        if (now_vals == null)
            return;
        if (!now_vals.isFileOpened())
            return;

        // start deleting
        // show a progress action
        ((TemplateProgressActivity)context).showProgressBlk(progress_id,
                context,
                "Delete block...");

        Runnable t = new Runnable() {
            public void run() {
                final int del_res = now_vals.delete_block(start, stop);

                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        // hide a progress action
                        ((TemplateProgressActivity)context)
                                .hideProgressBlk(context, progress_id);

                        if (del_res < 0) {
                            InfoDialog dialog = InfoDialog.getInstance(
                                    "Error: "+Errors.get_error_string(del_res),
                                    true
                            );
                            dialog.show(context);
                        }

                        showTab(now_vals);
                    }
                });
            }
        };
        Thread threadI = new Thread(t);
        threadI.start();
    }

    /**
     * Edit block
     * @param b       b
     * @param start from
     */
    private void edit(final byte[] b, final long start, final long stop)
    {
        if (now_vals == null)
            return;
        if (!now_vals.isFileOpened())
            return;

        // start writing
        // show a progress action
        ((TemplateProgressActivity)context).showProgressBlk(progress_id,
                context,
                "Edit...");

        Runnable t = new Runnable() {
            public void run() {
                // Writes all of b from start; stop is used only afterwards, to select the written
                // range.
                final int result = now_vals.edit_bytes(b, start, b.length);

                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        // hide a progress action
                        ((TemplateProgressActivity)context)
                                .hideProgressBlk(context, progress_id);

                        if (result < 0) {
                            InfoDialog dialog = InfoDialog.getInstance(
                                    "Error: "+ Errors.get_error_string(result),
                                    true
                            );
                            dialog.show(context);
                        }

                        // The range is selected even when the write failed, just before the
                        // redraw.
                        setSelection(true, start, stop);

                        showTab(now_vals);
                    }
                });
            }

        };
        Thread threadI = new Thread(t);
        threadI.start();
    }

    /**
     * Insert block
     * @param start from
     */
    private void insert_bytes(final byte[] b, final long start)
    {
        if (now_vals == null)
            return;
        if (!now_vals.isFileOpened())
            return;
        // start writing
        // show a progress action
        ((TemplateProgressActivity)context).showProgressBlk(progress_id, context, "Insert...");

        Runnable t = new Runnable() {
            public void run() {
                // Same insert call as paste(true), here with bytes supplied by the edit dialog.
                final int res = now_vals.paste_block(start, b);

                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        // hide a progress action
                        ((TemplateProgressActivity)context)
                                .hideProgressBlk(context, progress_id);

                        if (res < 0) {
                            InfoDialog dialog = InfoDialog.getInstance(
                                    "Error: "+Errors.get_error_string(res),
                                    true
                            );
                            dialog.show(context);
                        }

                        // Selects the inserted bytes, e.g. 4 bytes at 0x10 give 0x10 to 0x13.
                        setSelection(true, start, start + b.length - 1);
                        showTab(now_vals);
                    }
                });
            }

        };
        Thread threadI = new Thread(t);
        threadI.start();
    }

    /**
     * Opens the find dialog for the current tab and moves the selection to each match it reports.
     */
    public void search_open()
    {
        if (now_vals == null)
            return;
        if (!now_vals.isFileOpened())
            return;
        DialogFind dialog = DialogFind.getInstance(now_vals);
        // set on select listener
        dialog.setOnSelectListener(new DialogFind.OnSelectListener() {
            @Override
            public void onSelect(long start, long stop) {
                // The find dialog reports an exclusive end, so 1 is subtracted; a match with start
                // 0x10 and stop 0x14 selects 0x10 to 0x13.
                setSelection(true, start, stop - 1);
                goToSelection();
            }

            @Override
            public void onUpdate() {
                // An update from the dialog only redraws the tab.
                showTab(now_vals);
            }
        });
        dialog.show(context);
    }


    /**
     * Opens the address dialog; a found address and length become an inclusive selection, while an
     * address of -1 means nothing was found.
     */
    public void address_open()
    {
        if (now_vals == null)
            return;
        if (!now_vals.isFileOpened())
            return;
        DialogAddress dialog = new DialogAddress();
        // set on find listener
        dialog.setOnFindListener(new DialogAddress.OnFindListener() {
            @Override
            public void onFind(long address, int length) {
                if (address != -1) {
                    // e.g. address 0x100 with length 8 selects 0x100 to 0x107.
                    setSelection(true, address, address + length - 1);
                    goToSelection();
                } else
                    show_msg("Not found");
            }
        });
        dialog.show(context);
    }

    /**
     * Opens the byte edit dialog and routes its result: data marked bigger is inserted after
     * confirmation, other data overwrites in place, and asks first only when the write reaches the
     * end of the file or beyond.
     */
    private void edit_open()
    {
        if (now_vals == null)
            return;
        if (!now_vals.isFileOpened())
            return;

        DialogEdit dialog = DialogEdit.getInstance(now_vals);
        // set on select listener
        dialog.setOnEditListener(new DialogEdit.OnEditListener() {
            @Override
            public void onEdit(final byte[] b, final long start, boolean bigger) {
                if (bigger) { // insert data
                    MyDialogFragment f = new MyDialogFragment();
                    f.setDialogCreator(new MyDialogFragment.OnCreateDialog() {
                        @Override
                        public Dialog onCreateDialog() {
                            AlertDialog.Builder b1 = new AlertDialog.Builder(context);

                            b1.setMessage("This operation will change original file, but you will be able to roll back changes\n\n" +
                                    "More in help (editing section)");
                            b1.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    insert_bytes(b, start);
                                }
                            });
                            b1.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                            return b1.create();
                        }
                    });
                    f.show(context);
                } else { // just edit
                    // Inclusive end of the overwrite. Example: FILE_SIZE 100, start 98 and 4 bytes
                    // give stop 101, which is at or past the end, so the user must confirm; 2
                    // bytes give stop 99 and are written at once.
                    final long stop = start + b.length - 1;
                    if (stop >= now_vals.FILE_SIZE) {
                        MyDialogFragment f = new MyDialogFragment();
                        f.setDialogCreator(new MyDialogFragment.OnCreateDialog() {
                            @Override
                            public Dialog onCreateDialog() {
                                AlertDialog.Builder b1 = new AlertDialog.Builder(context);

                                b1.setMessage("This operation changed original file, but you can roll back changes\n\n"
                                        + "More in help (editing section)");
                                b1.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        edit(b, start, stop);
                                    }
                                });
                                b1.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });

                                return b1.create();
                            }
                        });
                        f.show(context);
                    } else
                        edit(b, start, stop);
                }
            }

            @Override
            public void onSelect(long start, long stop) {
                // A range picked in the edit dialog is applied to the selection unchanged, whereas
                // search_open adjusts the end it receives.
                setSelection(true, start, stop);
            }
        });
        dialog.show(context);
    }
}
