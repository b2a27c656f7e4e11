package com.zalneto.hexedit.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.zalneto.hexedit.Utils;

/**
 * A DialogFragment whose dialog is made by a callback. Without a callback the default dialog is
 * used, so a subclass can give its content in onCreateView.
 */
public class MyDialogFragment extends DialogFragment {
    private OnCreateDialog creator;
    private boolean defaultSize = false;

    public interface OnCreateDialog {
        Dialog onCreateDialog();
    }

    public MyDialogFragment setDialogCreator(OnCreateDialog creator) {
        this.creator = creator;
        return this;
    }

    /** With true the dialog gets the app's dialog width. */
    protected void setDefaultSize(boolean defaultSize) {
        this.defaultSize = defaultSize;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilt after recreation without its callback: there is nothing to show.
        if (creator == null && getClass() == MyDialogFragment.class) dismissAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return creator != null ? creator.onCreateDialog() : super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (defaultSize && getDialog() != null)
            getDialog().getWindow().setLayout(Utils.get_dlg_width(getActivity()), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void show(Context context) {
        ((FragmentActivity) context).getSupportFragmentManager().beginTransaction().add(this, null).commitAllowingStateLoss();
    }
}
