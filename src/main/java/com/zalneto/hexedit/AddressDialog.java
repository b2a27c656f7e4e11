/*
 * Shows a retained dialog fragment with two tabs, each a child fragment for jumping to a position
 * in the edited data. The first tab parses a typed address, and the second receives the
 * HexValsEdit given to setVals. Both child fragments report through their own onFind callbacks,
 * which are forwarded unchanged to this dialog's OnFindListener, so setOnFindListener must be
 * called before a tab can report. The chosen tab and an open flag live in HexStaticVals, so
 * reopening the dialog restores the last tab. onResume sizes the window and splits its width
 * between the two tab labels.
 */
package com.zalneto.hexedit;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalneto.hexedit.hexeditor.HexValsEdit;

public class AddressDialog extends DialogFragment {
    private LinearLayout layout_main;
    private TextView view1, view2;
    private TextView header_view;

    private OnFindListener listener;
    int width;
    private FragmentManager manager;

    /**
     * Child fragment currently attached under R.id.layout; null until the first tab is shown.
     */
    private Fragment frag_old = null;

    /**
     * Tab backgrounds for the active theme: panel_background marks the selected tab, and
     * std_background marks the other one.
     */
    private Drawable panel_background, std_background;
    private HexValsEdit now_vals;

    public AddressDialog(){

    }

    public void setVals(HexValsEdit vals){
        now_vals = vals;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set true on creation and again in onCreateView; only the back-key handler below clears
        // it.
        HexStaticVals.address_dlg_sost = true;

        // Keeps this instance across configuration changes, so the values and listener given
        // through the setters survive a rotation.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        getDialog().getWindow();
        // The title feature must be requested before the dialog's content is set, which the
        // framework does after onCreateView returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);

        View v = inflater.inflate(R.layout.dialog_addr_main, container);

        layout_main = v.findViewById(R.id.layout_main);
        header_view = v.findViewById(R.id.header_label);
        view1 = v.findViewById(R.id.tab1);
        view2 = v.findViewById(R.id.tab2);

        // Only themes 0 and 1 set the separator colors and tab drawables. show_fragment reads
        // these drawables, so they are assigned before it runs.
        switch (HexStaticVals.theme){
            case 0:
                v.findViewById(R.id.header_separator).setBackgroundColor(0xFF333333);
                v.findViewById(R.id.view_separator).setBackgroundColor(0xFF333333);

                std_background = getActivity().getResources().getDrawable(R.drawable.panel_background);
                panel_background = getActivity().getResources().getDrawable(R.drawable.panel_background_active);
                break;
            case 1:
                v.findViewById(R.id.header_separator).setBackgroundColor(0xFFBABABA);
                v.findViewById(R.id.view_separator).setBackgroundColor(0xFFBABABA);

                std_background = getActivity().getResources().getDrawable(R.drawable.panel_background_dark);
                panel_background = getActivity().getResources().getDrawable(R.drawable.panel_background_active_dark);
                break;
        }

        view1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show_fragment(0);
            }
        });

        view2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show_fragment(1);
            }
        });

        // The manager must be set before show_fragment runs, since that method commits the child
        // transaction.
        manager = getChildFragmentManager();

        // Restores the tab last chosen, as saved in HexStaticVals by show_fragment.
        show_fragment(HexStaticVals.address_dlg_tab);

        HexStaticVals.address_dlg_sost = true;

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
                // Acting only on a key-up that was not canceled handles each back press once. The
                // flag is cleared, and returning true keeps the press from reaching other
                // handlers.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    HexStaticVals.address_dlg_sost = false;
                    AddressDialog.this.setCancelable(true);

                    AddressDialog.this.dismiss();

                    return true;
                }
                return false;
            }
        });

        return v;
    }

    @Override
    public void onResume () {
        super.onResume();

        // Each tab label gets half the window width less the 1 dp separator. For example, a 600 px
        // dialog with a 2 px separator gives two 299 px labels, each 35 dp high.
        width = Utils.get_dlg_width(getActivity());

        Window window = getDialog().getWindow();
        window.setLayout(width, RelativeLayout.LayoutParams.WRAP_CONTENT);

        int view_height = Utils.dp_to_px(getActivity(), 35);
        int separator_width = Utils.dp_to_px(getActivity(), 1);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((width-separator_width)/2, view_height);

        view1.setLayoutParams(params);
        view2.setLayoutParams(params);
    }

    /**
     * Highlights tab num, builds a new child fragment for it and swaps it into R.id.layout. A
     * fresh fragment is built for tab 0 or 1, so it never equals frag_old; the previous fragment
     * is detached before the new one is added. The tab is then saved for the next opening.
     */
    private void show_fragment(int num){
        Fragment frag = null;

        switch(num){
            case 0:
                view1.setBackground(panel_background);
                view2.setBackground(std_background);

                frag = new AddressFragment();
                ((AddressFragment) frag).setOnFindListener(new AddressFragment.OnFindListener() {
                    @Override
                    public void onFind(long start, int col) {
                        listener.onFind(start, col);
                    }
                });
                break;
            case 1:
                view2.setBackground(panel_background);
                view1.setBackground(std_background);

                // The label tab also gets the HexValsEdit passed to setVals, so setVals should
                // come before this tab is shown.
                frag = new AddressLabelFragment();
                ((AddressLabelFragment) frag).setVals(now_vals);
                ((AddressLabelFragment) frag).setOnFindListener(new AddressLabelFragment.OnFindListener() {
                    @Override
                    public void onFind(long start, int col) {
                        listener.onFind(start, col);
                    }
                });
                break;
        }

        if(frag_old != frag){
            if(frag_old != null){
                manager.beginTransaction().detach(frag_old).commit();
            }

            manager.beginTransaction().add(R.id.layout, frag).commit();
            frag_old = frag;
        }

        HexStaticVals.address_dlg_tab = num;
    }

    public void setOnFindListener(OnFindListener l){
        listener = l;
    }

    /**
     * Callback through which a chosen start position and column value leave the dialog.
     */
    public interface OnFindListener{
        public void onFind(long start, int col);
    }
}
