/*
 * Stand-in for an ad network's fullscreen ad; not a real ad library. Loading always succeeds at
 * once; showing opens a plain dialog with the word "AD" and a Close button.
 */
package adnetwork;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class FullscreenAd {
    public interface Listener {
        void onClosed();
    }

    private final Listener listener;
    private boolean loaded = false;

    public FullscreenAd(Listener listener) {
        this.listener = listener;
    }

    public void load() {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show(Context context) {
        loaded = false;
        new AlertDialog.Builder(context)
                .setMessage("AD")
                .setCancelable(false)
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        listener.onClosed();
                    }
                })
                .show();
    }
}
