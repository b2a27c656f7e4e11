package com.zalneto.hexedit.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zalneto.hexedit.FifoFile;
import com.zalneto.hexedit.HexStaticVals;
import com.zalneto.hexedit.ProgressManagerActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * Base activity: blocking progress dialogs by id, and a queue of actions that run once the activity
 * is resumed. Ids nest: hiding one leaves the others, and the dialog shows the newest of them.
 */
public class TemplateProgressActivity extends ProgressManagerActivity {
    private static class Progress {
        final String text;
        final View.OnClickListener onStop;

        Progress(String text, View.OnClickListener onStop) {
            this.text = text;
            this.onStop = onStop;
        }
    }

    private final LinkedHashMap<Integer, Progress> progress = new LinkedHashMap<>();
    private boolean resumed = false;

    /** The activity that deferred callbacks should reach. */
    public Context getActualContext() {
        return this;
    }

    /** Subclasses keep their queue in a static, so it outlives recreation. */
    public void initExecDequ() {
    }

    public LinkedList<Runnable> getExecDequ() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any screen may be the first of a restored process, so each sets where the FIFOs and the
        // native programs are.
        FifoFile.setFifoDir(getDir("pipes", 0).getAbsolutePath());
        HexStaticVals.libspath = getApplicationInfo().nativeLibraryDir;
        if (getExecDequ() == null) initExecDequ();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        resumed = true;
        LinkedList<Runnable> dequ = getExecDequ();
        while (dequ != null && !dequ.isEmpty()) dequ.removeFirst().run();
    }

    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }

    /** Runs r on the UI thread at once while resumed, else when the activity resumes. */
    public void post(final Runnable r) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                if (resumed || getExecDequ() == null) r.run();
                else getExecDequ().add(r);
            }
        });
    }

    public void showProgressBlk(int id, Context ctx, String text) {
        showProgressBlk(id, ctx, text, null);
    }

    /** With onStop the dialog has a Stop button. */
    public void showProgressBlk(final int id, Context ctx, final String text, final View.OnClickListener onStop) {
        final TemplateProgressActivity activity = target(ctx);
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                activity.progress.remove(id);
                activity.progress.put(id, new Progress(text, onStop));
                activity.show_blk_progress(text, onStop);
            }
        });
    }

    public void hideProgressBlk(Context ctx, final int id) {
        final TemplateProgressActivity activity = target(ctx);
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (activity.progress.remove(id) == null) return;
                if (activity.progress.isEmpty()) {
                    activity.hide_blk_progress();
                } else {
                    Progress last = new ArrayList<>(activity.progress.values()).get(activity.progress.size() - 1);
                    activity.show_blk_progress(last.text, last.onStop);
                }
            }
        });
    }

    private TemplateProgressActivity target(Context ctx) {
        return ctx instanceof TemplateProgressActivity ? (TemplateProgressActivity) ctx : this;
    }
}
