/*
 * Wraps an AdMob native express view and loads it as soon as it is built; AdManager only creates
 * it for the medium rectangle.
 */
package com.dalvevio.LovePics.database.ads;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.dalvevio.LovePics.utils.Logger;

class NativeAdmobWrapper extends AdWrapper {
    private final AdSize adSize;
    private NativeExpressAdView adView;
    private final String logTag = "databasesetup.Ads.LargeNativeAdmobAdd";

    public NativeAdmobWrapper(Context context, AdSize adSize) {
        Logger.i(logTag, "Create LargeNativeAdmobAdd");
        this.adSize = adSize;
        adView = new NativeExpressAdView(context);
        // Negative side padding, wider for the medium rectangle than for the banner.
        if (adSize.equals(AdSize.MEDIUM_RECTANGLE)) {
            adView.setPadding(-50, 0, -50, 0);
        } else {
            adView.setPadding(-10, 0, -10, 0);
        }
        // One ad unit serves both sizes; only the requested AdSize differs.
        adView.setAdUnitId("YOUR_NATIVE_AD_UNIT_ID");
        adView.setAdSize(adSize);
        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);
    }

    @Override
    void destroy() {
        adView.destroy();
    }

    @Override
    public View getAdView() {
        return adView;
    }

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

    /**
     * Replaces any earlier listener. createAdWrapper sets one right after construction, so load
     * events reach AdManager.
     */
    @Override
    public void setAdListener(AdListener bannerAdListener) {
        adView.setAdListener(bannerAdListener);
    }
}
