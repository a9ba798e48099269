/*
 * Tests AdManager, its wrappers and PremiumAdManager by reading their private fields through
 * reflection, checking which wrapper is held rather than anything drawn. The ad choices come from
 * default SharedPreferences keys that are written before the manager reads them. The interstitial
 * test goes through HomeActivity and FullscreeanImage so that AppState's shared manager is the one
 * observed.
 */
package com.dalvevio.LovePics.database.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;

import com.dalvevio.LovePics.FullscreeanImage;
import com.dalvevio.LovePics.HomeActivity;
import com.dalvevio.LovePics.PagerAdapter.PostListNews;
import com.dalvevio.LovePics.database2.AppState;
import com.google.android.gms.ads.AdSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ad rules, with the real ad SDKs failing offline as they do without a network.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void failedFacebookAdIsReplacedByAnAdmobOne() throws Exception {
        AdManager manager;
        do {
            // The large slot's wrapper kind can differ between managers, so new ones are built
            // until one holds a FacebookAdWrapper.
            manager = new AdManager(context);
            manager.AddAdViewLarge(new LinearLayout(context));
        } while (!(field(manager, "largeAd") instanceof FacebookAdWrapper));
        // At most 100 rounds run, each advancing the looper 500 ms and sleeping 20 ms of real time
        // so the SDK's threads can report the failure.
        for (int i = 0; i < 100 && field(manager, "largeAd") instanceof FacebookAdWrapper; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        Object replacement = field(manager, "largeAd");
        // Either Admob wrapper counts as a valid replacement.
        assertTrue(replacement instanceof NormalAdmobWrapper || replacement instanceof NativeAdmobWrapper);
    }

    @Test
    public void admobKindFollowsTheVersionPrefs() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("isRondomeAdd", false).putBoolean("NativeAdd", true).apply();
        AdManager manager = new AdManager(context);
        // With NativeAdd on, the medium rectangle gets a native wrapper while a banner still gets
        // a normal one.
        assertTrue(manager.createAdWrapper(AdSize.MEDIUM_RECTANGLE) instanceof NativeAdmobWrapper);
        assertTrue(manager.createAdWrapper(AdSize.BANNER) instanceof NormalAdmobWrapper);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("NativeAdd", false).apply();
        // The same manager answers differently after the edit, so the preference is read on each
        // createAdWrapper call.
        assertTrue(manager.createAdWrapper(AdSize.MEDIUM_RECTANGLE) instanceof NormalAdmobWrapper);
    }

    @Test
    public void interstitialIsAskedForOnLeavingTheFullScreenViewAfterASwipe() throws Exception {
        // The preference is set before the activity starts, so the manager built during setup
        // creates an interstitial.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("LoadInterstitialsAdd", true).apply();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AdManager manager = (AdManager) field(AppState.getInstance().getAdmobesviews(), "adManager");
        assertNotNull(field(manager, "interstitial"));
        assertNotNull(field(manager, "smallAd"));

        ArrayList<PostListNews> posts = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // The posts come from an empty parcel; only the ad label is set. Two posts give the
            // pager a second page to swipe to.
            PostListNews post = new PostListNews(android.os.Parcel.obtain());
            post.setAdListe("ad" + i);
            posts.add(post);
        }
        AppState.getInstance().setRssNewsLists(posts);
        FullscreeanImage full = Robolectric.buildActivity(FullscreeanImage.class, new Intent(home, FullscreeanImage.class)).setup().get();
        full.finish();
        // Leaving without a swipe does not set the flag.
        assertEquals(false, field(manager, "showInterstitial"));
        full = Robolectric.buildActivity(FullscreeanImage.class, new Intent(home, FullscreeanImage.class)).setup().get();
        ((android.support.v4.view.ViewPager) full.findViewById(com.dalvevio.LovePics.R.id.pagerMsage)).setCurrentItem(1);
        full.finish();
        assertEquals(true, field(manager, "showInterstitial"));
        // Offline no interstitial has loaded, so none is shown.
        assertFalse(AppState.getInstance().getAdmobesviews().showAdInterstitials());
    }

    @Test
    public void premiumShowsNoAds() throws Exception {
        PremiumAdManager ads = new PremiumAdManager(context);
        AdManager manager = (AdManager) field(ads, "adManager");
        ads.AddAdViewLarge(new LinearLayout(context));
        assertNotNull(field(manager, "largeAd"));
        ads.setPremium();
        // setPremium drops the large ad that was already added.
        assertNull(field(manager, "largeAd"));
        ads.AddAdViewSmall(new LinearLayout(context));
        ads.createAdInterstitials();
        assertNull(field(manager, "smallAd"));
        // Once premium, the later small ad and interstitial calls create nothing, and no
        // interstitial is shown.
        assertFalse(ads.showAdInterstitials());
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so fields declared in a superclass are
        // not found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
