/*
 * Tracks whether anything has been bought and shows banner and fullscreen ads. onCreate builds the
 * BillingManager, and onPostCreate asks it for owned purchases; its listener sets both purchase
 * flags and then calls the onPurchasesChecked or onPurchaseComplete hook. A banner needs
 * setAdLayout before loadBannerAd, and the fullscreen ad needs loadFullscreenAd before
 * showFullscreenAd.
 */
package com.zalneto.hexedit;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.zalneto.hexedit.dialogs.DialogConsent;
import com.zalneto.hexedit.dialogs.TemplateProgressActivity;

import java.util.List;

import adnetwork.BannerAd;
import adnetwork.FullscreenAd;
import billing.BillingManager;

/**
 * Base of HexActivity: the purchase state, and the banner and fullscreen ads shown while nothing is
 * bought. The purchases are checked once the activity is created.
 */
public class AdActivity extends TemplateProgressActivity {
    /**
     * Set together with SUCCESS_BUY: true once any product is owned or a purchase succeeds.
     */
    protected boolean BUY_STATE = false;
    protected boolean SUCCESS_BUY = false;
    protected BillingManager billingManager;

    private ViewGroup adLayout;
    private BannerAd banner;
    /**
     * Remembers the wanted visibility, so showBanner or hideBanner called before the banner exists
     * still takes effect when loadBannerAd creates it.
     */
    private boolean bannerShown = false;
    private FullscreenAd fullscreenAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        billingManager = new BillingManager(new BillingManager.Listener() {
            @Override public void onPurchasesChecked(List<String> owned) {
                // An empty list gives false, so a check can also clear an earlier true; one owned
                // product or more gives true.
                SUCCESS_BUY = BUY_STATE = !owned.isEmpty();
                AdActivity.this.onPurchasesChecked();
            }

            @Override public void onPurchaseFinished(boolean bought) {
                // A cancelled or failed purchase leaves the state and the ads as they are.
                if (!bought) return;
                SUCCESS_BUY = BUY_STATE = true;
                removeBanner();
                // Rebuilds the options menu so it is prepared again with the new purchase state.
                invalidateOptionsMenu();
                onPurchaseComplete();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate, including any subclass onCreate, so the hooks reach a fully built
        // activity.
        billingManager.queryPurchases();
    }

    public void setAdLayout(View layout) {
        adLayout = (ViewGroup) layout;
    }

    public void loadBannerAd() {
        // Loads at most one banner, and does nothing until setAdLayout has given a container.
        if (banner != null || adLayout == null) return;
        banner = new BannerAd(this);
        banner.setVisibility(bannerShown ? View.VISIBLE : View.GONE);
        adLayout.addView(banner);
    }

    public void showBanner() {
        bannerShown = true;
        if (banner != null) banner.setVisibility(View.VISIBLE);
    }

    public void hideBanner() {
        bannerShown = false;
        if (banner != null) banner.setVisibility(View.GONE);
    }

    public void removeBanner() {
        if (banner != null) adLayout.removeView(banner);
        // Clearing the field lets a later loadBannerAd add a fresh banner.
        banner = null;
    }

    public void loadFullscreenAd() {
        // Each call replaces the previous ad object and its listener.
        fullscreenAd = new FullscreenAd(new FullscreenAd.Listener() {
            @Override public void onClosed() {
                onFullscreenAdClosed();
            }
        });
        fullscreenAd.load();
    }

    public boolean isFullscreenAdLoaded() {
        // False before loadFullscreenAd and until the ad has finished loading.
        return fullscreenAd != null && fullscreenAd.isLoaded();
    }

    public void showFullscreenAd() {
        // loadFullscreenAd must have been called first, because fullscreenAd is null until then.
        fullscreenAd.show(this);
    }

    public void setUserConsent(boolean allow) {
        // Writes the answer that DialogConsent.getConsent reads back and that
        // DialogConsent.showConsent treats as answered.
        DialogConsent.setConsent(this, allow);
    }

    /**
     * Hook for subclasses, called after each purchase check.
     */
    public void onPurchasesChecked() {
    }

    public void onPurchaseComplete() {
    }

    public void onFullscreenAdClosed() {
    }

    public void onFullscreenAdLoadError() {
    }
}
