package com.velnovel.android.da.client.common.utils;

import com.bumptech.glide.e_2;
import com.bumptech.glide.f_2;
import com.velnovel.android.da.client.common.application.DataAssistantApplication;

/**
 * The builder option is built from the application-wide context, never from an activity.
 */
public class ImageGlideModule implements com.bumptech.glide.e.a_2 {

	@Override
	public final void a(f_2 builder) {
	    builder.h = new com.bumptech.glide.load.b.b.f(DataAssistantApplication.getInstance().getApplicationContext(), (byte) 0);
	}

	@Override
	public final void a(e_2 glide) {
	}
	
}
