/*
 * Prepares the Robolectric application before the inherited start-up runs. It grants network
 * permissions and keeps the advertising-id action from binding. It then clears the Parse, Facebook
 * and image loader singletons and only then calls super.onCreate(). The reflective helpers reach
 * private static members, so if one of those names is missing, start-up fails with an
 * IllegalStateException.
 */
package com.dalvevio.LovePics;

import android.Manifest;

import com.facebook.FacebookSdk;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric starts this instead of LovePicsApplication: the SDKs keep static state from the
 * previous test's application, so it is reset before the real onCreate runs.
 */
public class TestLovePicsApplication extends LovePicsApplication {

    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Robolectric makes bindService for this action return false, so nothing waits on a
        // service the test environment lacks.
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        try {
            destroyParse();
            setStatic(FacebookSdk.class, "sdkInitialized", Boolean.FALSE);
            setStatic(ParseFacebookUtils.class, "isInitialized", false);
        } catch (Exception e) {
            // Reflection failures are checked exceptions, so they are wrapped here because
            // onCreate cannot declare them.
            throw new IllegalStateException(e);
        }
        // Only an initialized loader is destroyed, which leaves a fresh loader alone in the first
        // test.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        super.onCreate();
    }

    static void destroyParse() throws Exception {
        // The method is static, so invoke takes a null receiver.
        Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null owner is passed because the field is static.
        field.set(null, value);
    }
}
