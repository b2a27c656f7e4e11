/*
 * Holds the static rate, about and purchase dialogs. The rate dialog keeps an answered flag in the
 * "settings" preferences and stops asking once that flag is set. The purchase dialog is kept in a
 * static field. close_purchase_dialog can then dismiss it after the billing step, and only the
 * last one shown is held.
 */
package com.zalneto.hexedit.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.zalneto.hexedit.R;

import billing.BillingManager;

/**
 * The rate, about and purchase dialogs.
 */
public class Dialogs {
    private static AlertDialog purchaseDialog;

    /** Asks for a rating until the user rates or declines; "Later" asks again next time. */
    public static void show_rate_dialog(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Rate and No, thanks set this flag; Later leaves it unset.
        if (prefs.getBoolean("rate_answered", false)) return;
        new AlertDialog.Builder(context)
                .setTitle("Rate the app")
                .setMessage("If you like " + context.getString(R.string.app_name) + ", please rate it.")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // The flag is written before the store opens, so the question is not asked
                        // again even if no store can be found.
                        prefs.edit().putBoolean("rate_answered", true).apply();
                        try {
                            // The market: scheme needs an app store app. Without one,
                            // startActivity throws, and the catch shows a warning instead.
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                        } catch (Exception e) {
                            InfoDialog.getInstance("No app store found", true).show(context);
                        }
                    }
                })
                .setNeutralButton("Later", null)
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("rate_answered", true).apply();
                    }
                })
                .show();
    }

    public static void show_about_dialog(Context context) {
        String version = "";
        try {
            // If the lookup fails, version stays "" and the message reads just "Version ".
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {}
        new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage("Version " + version)
                .setPositiveButton("Ok", null)
                .show();
    }

    /** Lists the products; a tap asks the billing service to buy that one. */
    public static void show_purchase_dialog(final Context context, String title, final BillingManager billingManager, final String[] productIds) {
        // The context must be an Activity, because a tap casts it to start the purchase.
        purchaseDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(productIds, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row, which is also the index into productIds; a list
                        // tap also closes the dialog.
                        billingManager.purchase((Activity) context, productIds[which]);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    public static void close_purchase_dialog(Context context) {
        // Only the last purchase dialog shown is dismissed; the context is not used.
        if (purchaseDialog != null) purchaseDialog.dismiss();
        purchaseDialog = null;
    }
}
