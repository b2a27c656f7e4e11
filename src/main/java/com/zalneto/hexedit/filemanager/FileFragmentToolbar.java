package com.zalneto.hexedit.filemanager;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * The file list of a screen with an action bar: the path is the bar's title, and its home arrow
 * goes up a folder.
 */
public class FileFragmentToolbar extends FileFragmentTemplate {
    private String header = "";
    private boolean buttonEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    protected void setHeaderText(String text) {
        header = text;
        showHeader();
    }

    @Override
    protected void setButtonEnabled(boolean flag) {
        buttonEnabled = flag;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment is retained, so settings changed meanwhile are read again here.
        read_settings();
        view_files_list();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) showHeader();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (buttonEnabled) backButton();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showHeader() {
        ActionBar bar = getActivity() == null ? null : getActivity().getActionBar();
        if (bar != null && !isHidden()) bar.setTitle(header);
    }
}
