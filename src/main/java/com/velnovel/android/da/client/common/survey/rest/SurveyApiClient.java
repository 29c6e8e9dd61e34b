package com.velnovel.android.da.client.common.survey.rest;

import android.content.Context;

import com.google.gson.GsonBuilder;
import com.velnovel.android.da.client.common.survey.rest.service.SurveyApiService;
import com.velnovel.android.da.service.engine.endpoints.ServerEndpoints;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

public class SurveyApiClient {
    private static final String TAG = SurveyApiClient.class.getSimpleName();

    public SurveyApiService apiService;

    /**
     * Builds a synchronous Retrofit service. Connect, read and write each time out after 30
     * seconds. The endpoint is the survey API below the backend's base URL.
     */
    public SurveyApiClient(Context context) {
        OkHttpClient okClient = new OkHttpClient();
        okClient.setReadTimeout(30L, TimeUnit.SECONDS);
        okClient.setWriteTimeout(30L, TimeUnit.SECONDS);
        okClient.setConnectTimeout(30L, TimeUnit.SECONDS);
        // Request and response logging is turned off, so headers and bodies are not printed.
        // Date fields are parsed and written with the pattern yyyy-MM-dd HH:mm:ss.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setEndpoint(ServerEndpoints.getBaseUrl(context) + "/2016-10-25")
                .setConverter(new GsonConverter(new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd HH:mm:ss")
                        .create()))
                .setClient(new OkClient(okClient))
                .build();
        apiService = restAdapter.create(SurveyApiService.class);
    }

}
