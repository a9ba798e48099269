/*
 * Wraps a Facebook Audience Network banner view so AdManager can treat it like an AdMob ad. It
 * starts loading in the constructor and translates the view's events into AdMob AdListener calls.
 */
package com.dalvevio.LovePics.database.ads;

import android.content.Context;
import android.view.View;

import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.dalvevio.LovePics.utils.Logger;

public class FacebookAdWrapper extends AdWrapper {
    AdView adView;
    private final AdSize adSize;

    private final String logTag = "databasesetup.Ads.FaceAdView";

    public FacebookAdWrapper(Context context, AdSize adSize) {
        Logger.i(logTag,"Create FaceAdView");
        this.adSize = adSize;
        // A MEDIUM_RECTANGLE maps to the 250-high rectangle placement; every other size becomes
        // the 50-high banner. The negative side padding is wider for the rectangle.
        if (adSize.equals(AdSize.MEDIUM_RECTANGLE)) {
            adView = new AdView(context, "YOUR_FACEBOOK_RECTANGLE_PLACEMENT_ID", com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250);
            adView.setPadding(-50, 0, -50, 0);
        } else {
            adView = new AdView(context, "YOUR_FACEBOOK_BANNER_PLACEMENT_ID", com.facebook.ads.AdSize.BANNER_HEIGHT_50);
            adView.setPadding(-10, 0, -10, 0);
        }
        // Request an ad
        adView.loadAd();
    }

    @Override
    public View getAdView() {
        return adView;
    }

    /**
     * Empty, as is resume: this view gets no pause or resume handling, so AdManager's pause and
     * resume calls do nothing for it.
     */
    @Override
    void pause() {

    }

    @Override
    void resume() {

    }

    @Override
    void destroy() {
        adView.destroy();
    }

    /**
     * No event reaches AdManager until this is called. A load maps to onAdLoaded, and a click is
     * reported as onAdLeftApplication.
     */
    @Override
    void setAdListener(final AdListener listener) {
        // forward the Facebook ad events to the Admob listener
        adView.setAdListener(new AbstractAdListener() {

            @Override
            public void onError(Ad ad, AdError error) {
                super.onError(ad, error);
                Logger.e(logTag, "onError Add load=" + error.getErrorMessage());
                // The error code is always ERROR_CODE_INTERNAL_ERROR here. For a Facebook ad,
                // AdManager answers by switching to Admob.
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                super.onAdLoaded(ad);
                listener.onAdLoaded();
            }

            @Override
            public void onAdClicked(Ad ad) {
                super.onAdClicked(ad);
                listener.onAdLeftApplication();
            }

        });


    }


}
