/*
 * Picks, loads and places banner and medium-rectangle ads, and manages one interstitial. creatAd
 * flips a coin between a Facebook wrapper and an AdMob wrapper from createAdWrapper; a Facebook
 * load failure swaps in an AdMob wrapper of the same size. The large and small slots each hold one
 * wrapper, a loaded flag and a weak reference to their target layout. AddAdViewLarge and
 * AddAdViewSmall record the layout and attach the ad at once if it is loaded; otherwise the load
 * callback calls them again later. destroy clears both slots, so the next add call builds fresh
 * ads.
 */
package com.dalvevio.LovePics.database.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.dalvevio.LovePics.database2.AppState;
import com.dalvevio.LovePics.utils.Logger;
import com.parse.ParseObject;

import java.lang.ref.WeakReference;
import java.util.Random;

public class AdManager {

    private final Context context;
    private final Random random;
    /**
     * Held weakly so a stored layout does not keep its screen alive; a cleared reference just
     * means the loaded ad is not attached anywhere.
     */
    private WeakReference<LinearLayout> largeLayoutRef, smallLayoutRef;
    private final SharedPreferences preferences;
    private final String logTag = "databasesetup.Ads.Ads";
    /**
     * Created at most once, by createAdInterstitials, and reused afterward.
     */
    private InterstitialAd interstitial;
    /**
     * Set by setShouldshowAdInterstitials; a loaded interstitial is shown only while this is true.
     */
    private boolean showInterstitial;

    /**
     * Guards only the view reparenting in addAdViewToLayout.
     */
    private final Object lock = new Object();
    private AdWrapper largeAd = null, smallAd = null;
    /**
     * True once the slot's current wrapper has reported a load; reset by the Facebook failure
     * fallback and by destroy. smallLoaded starts false by default.
     */
    private boolean largeLoaded = false, smallLoaded;

    AdManager(Context context) {
        this.context = context;
        random = new Random();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Does nothing when an interstitial already exists or when the LoadInterstitialsAdd preference
     * is false, which is its default.
     */
    public void createAdInterstitials() {
        if (interstitial == null && preferences.getBoolean("LoadInterstitialsAdd", false)) {
            interstitial = new InterstitialAd(context);
            interstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
            loadInterstitialRequest();
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Requests the next interstitial as soon as one is closed, so a later
                    // showAdInterstitials finds a loaded ad.
                    loadInterstitialRequest();
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }
            });
        }
    }

    private void loadInterstitialRequest() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);
    }

    /**
     * Returns true only when the interstitial exists, has finished loading and showing is enabled;
     * otherwise nothing is shown and it returns false.
     */
    public boolean showAdInterstitials() {
        boolean shown = false;
        if (interstitial != null && interstitial.isLoaded() && showInterstitial) {
            interstitial.show();
            shown = true;
        }
        return shown;
    }

    public void setShouldshowAdInterstitials(boolean showInterstitial) {
        this.showInterstitial = showInterstitial;
    }

    public AdWrapper creatAd(AdSize adSize) {
        AdWrapper ad;
        // About half of ads start on Facebook. Only that path gets the fallback listener, while
        // the AdMob path gets the logging listener from createAdWrapper.
        if (random.nextBoolean()) {
            Logger.d(logTag, "create google add");
            ad = createAdWrapper(adSize);
        } else {
            Logger.d(logTag, "create facebook add");
            ad = new FacebookAdWrapper(context, adSize);
            setWrapperListener(adSize, ad);
        }
        return ad;
    }

    /**
     * Replaces any earlier layout with this one. If the ad is not loaded yet, onWrapperLoaded
     * calls this method again with the same layout once it is, and that second call attaches the
     * view.
     */
    public void AddAdViewLarge(LinearLayout view) {
        largeLayoutRef = new WeakReference<>(view);
        creatLargeAdd();

        if (largeLoaded) {
            addAdViewToLayout(largeAd.getAdView(), largeLayoutRef);
        }
    }

    /**
     * Builds the large ad only once; later calls keep the existing wrapper until destroy clears
     * it.
     */
    protected void creatLargeAdd() {
        if (largeAd == null) {
            largeAd = creatAd(AdSize.MEDIUM_RECTANGLE);
        }
    }

    /**
     * Used only for Facebook wrappers. The replacement wrapper carries the logging listener, so it
     * is attached through onWrapperLoaded when it loads and gets no second fallback.
     */
    private void setWrapperListener(final AdSize adSize, final AdWrapper ad) {
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // fall back to an Admob ad of the same size
                if (adSize.equals(AdSize.MEDIUM_RECTANGLE)) {
                    largeLoaded = false;
                    ad.destroy();
                    largeAd = createAdWrapper(AdSize.MEDIUM_RECTANGLE);
                } else {
                    smallLoaded = false;
                    ad.destroy();
                    smallAd = createAdWrapper(AdSize.BANNER);
                }
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                onWrapperLoaded(adSize);

            }
        });
    }

    /**
     * Marks the slot loaded and re-runs the add call for its last known layout. The view is
     * therefore attached only when the ad is ready and a layout is still alive.
     */
    private void onWrapperLoaded(AdSize adSize) {
        if (adSize.equals(AdSize.MEDIUM_RECTANGLE)) {
            largeLoaded = true;
            addAdToLayoutRef(largeLayoutRef, true);
        } else {
            smallLoaded = true;
            addAdToLayoutRef(smallLayoutRef, false);
        }
    }

    private void addAdToLayoutRef(WeakReference<LinearLayout> layoutRef, boolean large) {
        if (layoutRef != null) {
            LinearLayout view = layoutRef.get();
            if (view != null) {
                if (large) {
                    AddAdViewLarge(view);
                } else {
                    AddAdViewSmall(view);
                }
            }
        }
    }

    /**
     * Unlike the Facebook listener, a load failure here is only logged; the slot keeps the failed
     * wrapper and stays unloaded.
     */
    private void attachLoggingListener(final AdSize adSize, final AdWrapper wrapper) {
        wrapper.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                onWrapperLoaded(adSize);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Logger.e(logTag, "onAdFailedToLoad error id is =" + errorCode);
            }

        });
    }

    /**
     * With isRondomeAdd true, which is its default, the result is a coin flip; otherwise it is the
     * NativeAdd preference, false by default.
     */
    public boolean isNativeAdd() {
        // false mean normal ad / true mean native ad
        // rondome by true and false
        if (preferences.getBoolean("isRondomeAdd", true)) {
            Logger.i(logTag,"is rondome adds mybe normal or native");
            return random.nextBoolean();
        }
        //get is normal add / is native add
        return preferences.getBoolean("NativeAdd", false);
    }

    /**
     * Only the medium rectangle can become native; a BANNER is always a normal AdMob view.
     */
    AdWrapper createAdWrapper(AdSize adSize) {
        AdWrapper wrapper = null;

        if (adSize.equals(AdSize.MEDIUM_RECTANGLE) && isNativeAdd()) {
            Logger.i(logTag, "Native Admob adds");
            wrapper = new NativeAdmobWrapper(context, adSize);
            attachLoggingListener(adSize, wrapper);
        } else {
            Logger.i(logTag, "Normal Admob adds");
            wrapper = new NormalAdmobWrapper(context, adSize);
            attachLoggingListener(adSize, wrapper);
        }
        return wrapper;
    }

    /**
     * Posts the work to the looper of the calling thread. An ad view already in this layout is
     * left alone, one in another parent is moved here, and one without a parent is added. Any
     * exception is logged and saved to Parse as an AddError object.
     */
    private void addAdViewToLayout(final View adView, final WeakReference<LinearLayout> layoutRef) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {

                    Logger.v(logTag, "AddAdToLayout0");
                    synchronized (lock) {
                        if (layoutRef != null) {
                            LinearLayout layout = layoutRef.get();
                            Logger.v(logTag, "AddAdToLayout1");
                            if (layout != null) {
                                ViewGroup parent = (ViewGroup) adView.getParent();
                                Logger.v(logTag, "AddAdToLayout2");
                                if (parent != null) {
                                    Logger.v(logTag, "AddAdToLayout3");
                                    if (!parent.equals(layout)) {
                                        Logger.v(logTag, "AddAdToLayout4");
                                        parent.removeView(adView);
                                        attachView(layout, adView);

                                    }
                                } else {
                                    Logger.v(logTag, "AddAdToLayout5");
                                    attachView(layout, adView);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.e(logTag, "AddAdToLayout", e);
                    AppState.getInstance().getAddParseErorr("databasesetup.Ads.Ads.AddAdToLayout", new ParseObject("AddError"), e).saveEventually();
                }
            }
        });
    }

    private void attachView(LinearLayout layout, View adView) {
        layout.addView(adView);
    }

    /**
     * Same flow as AddAdViewLarge, but for the banner slot, and it builds the ad inline.
     */
    public void AddAdViewSmall(LinearLayout layout) {
        smallLayoutRef = new WeakReference<>(layout);
        if (smallAd == null) {
            smallAd = creatAd(AdSize.BANNER);
        }

        if (smallLoaded) {
            addAdViewToLayout(smallAd.getAdView(), smallLayoutRef);
        }
    }

    /**
     * Detaches each view from its parent before destroying it and nulls both slots. The stored
     * layout references and the interstitial are kept.
     */
    public void destroy() {
        largeLoaded = false;
        smallLoaded = false;
        if (largeAd != null) {
            ViewGroup parent = (ViewGroup) largeAd.getAdView().getParent();
            if (parent != null) {
                parent.removeView(largeAd.getAdView());
            }
            largeAd.destroy();
            largeAd = null;
        }
        if (smallAd != null) {
            ViewGroup parent = (ViewGroup) smallAd.getAdView().getParent();
            if (parent != null) {
                parent.removeView(smallAd.getAdView());
            }
            smallAd.destroy();
            smallAd = null;
        }
    }

    /**
     * Each pause and resume call here is a no-op while its slot is empty.
     */
    public void pauseLarge() {
        Logger.i(logTag, "pauseLarge Add");
        if (largeAd != null) {
            largeAd.pause();
        }
    }

    public void ReuseumeLarge() {
        Logger.i(logTag, "ReuseumeLarge Add");
        if (largeAd != null) {
            largeAd.resume();
        }
    }

    public void ReuseumeSmale() {
        if (smallAd != null) {
            smallAd.resume();
        }
    }

    public void pauseSmale() {
        if (smallAd != null) {
            smallAd.pause();
        }
    }
}
