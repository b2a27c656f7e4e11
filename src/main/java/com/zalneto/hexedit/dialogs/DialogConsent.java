/*
 * Asks the user whether the ad networks may use device data, then stores the answer in the
 * "settings" preferences under one key. showConsent skips the dialog once that key exists and
 * passes the stored value to the listener. The Allow and Don't allow buttons do not store anything
 * themselves. The listener must call setConsent, for example through AdActivity.setUserConsent, or
 * the question comes back next time. The shown dialog is kept in a static field so close can
 * dismiss it from elsewhere.
 */
package com.zalneto.hexedit.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The consent to data use by the ad networks. The answer is stored and not asked again.
 */
public class DialogConsent {
    private static final String KEY = "consent";
    /**
     * Only the most recently shown consent dialog is kept, so close dismisses that one.
     */
    private static AlertDialog dialog;

    public interface ConsentListener {
        void onAdChoice(boolean allow);
        void onPurchaseChoice();
    }

    public static class AdNetworksFragment {
        public static class AdNetwork {
            final String name;
            final String privacyUrl;

            public AdNetwork(String name, String privacyUrl) {
                this.name = name;
                this.privacyUrl = privacyUrl;
            }
        }

        /** HTML naming each network with a link to its privacy policy, then ours. */
        public static String getPrivacyText(ArrayList<AdNetwork> networks, String ourPrivacyUrl) {
            // Each network becomes one link line, in list order; an empty list leaves just the
            // heading and our policy link.
            StringBuilder html = new StringBuilder("The app shows ads from these networks, which may use data about your device:<br>");
            for (AdNetwork network : networks)
                html.append("<a href=\"").append(network.privacyUrl).append("\">").append(network.name).append("</a><br>");
            return html.append("<br><a href=\"").append(ourPrivacyUrl).append("\">Our privacy policy</a>").toString();
        }
    }

    public static boolean getConsent(Context context) {
        // Gives false when no answer has been stored yet.
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean(KEY, false);
    }

    public static void setConsent(Context context, boolean consent) {
        // apply writes to disk in the background, but a later contains or getBoolean call already
        // sees the new value.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean(KEY, consent).apply();
    }

    /** Asks once; once answered, the stored answer goes straight to the listener. */
    public static void showConsent(Context context, ArrayList<AdNetworksFragment.AdNetwork> networks, final ConsentListener listener, boolean purchase) {
        // Checks contains rather than the value, so a stored "Don't allow" also counts as
        // answered.
        if (context.getSharedPreferences("settings", Context.MODE_PRIVATE).contains(KEY)) {
            // The listener is called at once and no dialog is shown, so the dialog field keeps its
            // previous value.
            listener.onAdChoice(getConsent(context));
            return;
        }
        TextView text = new TextView(context);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        // fromHtml turns the built HTML into tappable links, and LinkMovementMethod makes a tap
        // open them.
        text.setText(Html.fromHtml(AdNetworksFragment.getPrivacyText(networks, "https://privacy-policy.example/")));
        text.setMovementMethod(LinkMovementMethod.getInstance());
        // The dialog cannot be cancelled, so the user can only leave it through one of the
        // buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("Data usage")
                .setView(text)
                .setCancelable(false)
                .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) { listener.onAdChoice(true); }
                })
                .setNegativeButton("Don't allow", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) { listener.onAdChoice(false); }
                });
        // The button has no listener when built. The dialog's own listener would close it on a
        // tap. getButton returns the button only after show, so the real listener is attached
        // below.
        if (purchase) builder.setNeutralButton("Remove ads", null);
        dialog = builder.show();
        // The dialog stays up while buying: a refused purchase leaves the choice open, a done one closes it.
        if (purchase) dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { listener.onPurchaseChoice(); }
        });
    }

    public static void close(Context context) {
        // Dismisses whichever consent dialog was shown last; the context is not used.
        if (dialog != null) dialog.dismiss();
        dialog = null;
    }
}
