/*
 * Glide module that keeps Glide's disk cache in the app's internal cache directory. It uses the
 * application context from DataAssistantApplication rather than the context Glide passes in, and
 * registers no extra components.
 */
package com.velnovel.android.da.client.common.utils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.module.GlideModule;
import com.velnovel.android.da.client.common.application.DataAssistantApplication;

public class ImageGlideModule implements GlideModule {

	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
	    builder.setDiskCache(new InternalCacheDiskCacheFactory(DataAssistantApplication.getInstance().getApplicationContext()));
	}

	@Override
	public final void registerComponents(Context context, Glide glide) {
	}
	
}
