/*
 * Puts a premium switch in front of AdManager. Once setPremium runs, the ads are destroyed and
 * most calls stop reaching AdManager. The switch only goes one way and is not stored here, so a
 * new instance starts non-premium.
 */
package com.dalvevio.LovePics.database.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class PremiumAdManager {

    private final AdManager adManager;
    private boolean premium = false;

    public PremiumAdManager(Context context) {
        adManager = new AdManager(context);
    }

    public boolean isPremium() {
        return premium;
    }

    /**
     * Destroys the ads only on the first call; later calls do nothing.
     */
    public void setPremium() {
        if (!premium) {
            premium = true;
            adManager.destroy();
        }
    }

    public void onReuseumeLarge() {
        if (!premium) adManager.ReuseumeLarge();
    }

    public void createAds() {
        if (!premium) adManager.creatLargeAdd();
    }

    /**
     * Forwards regardless of the premium flag. After setPremium the slot is empty, so AdManager's
     * null check turns this into a no-op.
     */
    public void onpauseLarge() {
        adManager.pauseLarge();
    }

    public void ondestroy() {
        if (!premium) adManager.destroy();
    }

    /**
     * Forwards regardless of the premium flag.
     */
    public void AddAdViewLarge(LinearLayout LinearLayoutAdds) {
        adManager.AddAdViewLarge(LinearLayoutAdds);
    }

    public void onReuseumeSmale() {
        if (!premium) adManager.ReuseumeSmale();
    }

    public void onpauseSmale() {
        if (!premium) adManager.pauseSmale();
    }

    public void AddAdViewSmall(LinearLayout layout) {
        if (!premium) adManager.AddAdViewSmall(layout);
    }

    public void createAdInterstitials() {
        if (!premium) adManager.createAdInterstitials();
    }

    /**
     * Premium users always get false and no interstitial.
     */
    public boolean showAdInterstitials() {
        if (premium) {
            return false;
        } else {
            return adManager.showAdInterstitials();
        }
    }

    public void setShouldshowAdInterstitials(boolean shouldshowInterstitial) {
        if (!premium) {
            adManager.setShouldshowAdInterstitials(shouldshowInterstitial);
        }
    }
}
