package com.dalvevio.LovePics;

import android.app.Application;

import com.dalvevio.LovePics.database2.AppState;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;

/**
 * Starts Parse (with its local datastore, at the server of the settings), Facebook, the image
 * loader and the shared AppState.
 */
public class LovePicsApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .enableLocalDataStore()
                .build());
        // Also initializes the Facebook SDK.
        ParseFacebookUtils.initialize(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        AppState.initializeInstance(this);
    }
}
