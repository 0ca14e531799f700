/*
 * A Glide module that routes every GlideUrl image download through an OkHttp client with its own
 * timeouts. Glide calls registerComponents while it builds its registry. The call to replace
 * removes the default loaders for GlideUrl to InputStream before it adds this one, so the default
 * loaders no longer handle URL loads.
 */
package com.zenvinix.mobile.podibusiness.custom;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import okhttp3.OkHttpClient;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class CustomGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {

        // 25 second timeouts for image downloads
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.writeTimeout(25, TimeUnit.SECONDS);
        builder.readTimeout(25, TimeUnit.SECONDS);
        builder.connectTimeout(25, TimeUnit.SECONDS);

        // load URLs through the OkHttp client built above
        registry.replace(GlideUrl.class, InputStream.class,
                new OkHttpUrlLoader.Factory(builder.build()));

    }

}
