/*
 * Wraps a standard AdMob banner view whose ad unit and padding depend on the requested size, and
 * starts loading it in the constructor.
 */
package com.dalvevio.LovePics.database.ads;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.dalvevio.LovePics.utils.Logger;

class NormalAdmobWrapper extends AdWrapper {

    private final AdSize adSize;
    AdView adView;
    private final String logTag = "databasesetup.Ads.NormalAdmobAdd";

    public NormalAdmobWrapper(Context context, AdSize adSize) {
        Logger.i(logTag,"Create NormalAdmobAdd");
        adView = new AdView(context);
        this.adSize = adSize;
        // MEDIUM_RECTANGLE gets its own ad unit and wider negative padding; any other size uses
        // the banner unit.
        if (adSize.equals(AdSize.MEDIUM_RECTANGLE)) {
            adView.setPadding(-50, 0, -50, 0);
            adView.setAdUnitId("YOUR_MEDIUM_RECTANGLE_AD_UNIT_ID");
        } else {
            adView.setPadding(-10, 0, -10, 0);
            adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        }
        // AdMob needs the size and ad unit set before loadAd, which runs right here in the
        // constructor.
        adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    void destroy() {
        adView.destroy();
    }

    @Override
    public void setAdListener(AdListener bannerAdListener) {
        adView.setAdListener(bannerAdListener);
    }

    @Override
    public View getAdView() {
        return adView;
    }

    /**
     * Forwards to the AdMob view's own pause and resume.
     */
    @Override
    void pause() {
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    void resume() {
        if (adView != null) {
            adView.resume();
        }
    }
}
