/*
 * Common interface that AdManager uses to hold, attach, pause, resume and destroy an ad view from
 * any ad network.
 */
package com.dalvevio.LovePics.database.ads;

import android.view.View;

import com.google.android.gms.ads.AdListener;

abstract class AdWrapper {

    abstract void destroy();

    abstract void pause();

    abstract void setAdListener(AdListener bannerAdListener);

    abstract View getAdView();

    abstract void resume();

}
