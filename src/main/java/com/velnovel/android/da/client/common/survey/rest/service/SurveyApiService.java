/*
 * Declares the survey backend calls for Retrofit, which builds the implementation in
 * SurveyApiClient. Each method returns its parsed response directly, so it blocks the caller and
 * must not run on Android's main thread. Every call takes the full Authorization header value from
 * the caller.
 */
package com.velnovel.android.da.client.common.survey.rest.service;

import com.velnovel.android.da.client.common.survey.rest.model.post.AnswerPostData;
import com.velnovel.android.da.client.common.survey.rest.model.post.BindDevicePostData;
import com.velnovel.android.da.client.common.survey.rest.model.response.BaseResponse;
import com.velnovel.android.da.client.common.survey.rest.model.response.QuestionResponse;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Query;

public interface SurveyApiService {

    /**
     * Retrofit leaves out query parameters whose value is null, so a null sid sends the request
     * without it.
     */
    @GET("/survey")
    @Headers("Content-Type: application/json")
    QuestionResponse fetchQuestions(
            @Header("Authorization") String authToken,
            @Query("did") String deviceId,
            @Query("sid") Integer requestId,
            @Query("language") String language,
            @Query("sdkBundleId") String sdkBundleId,
            @Query("sdkPublisherId") String sdkPublisherId
    );

    /**
     * The device id goes both in the query as did and inside the body's did field. platform is
     * sent only in the query.
     */
    @POST("/survey")
    @Headers("Content-Type: application/json")
    BaseResponse postAnswers(
            @Header("Authorization") String authToken,
            @Body AnswerPostData answer,
            @Query("platform") String platform,
            @Query("did") String deviceId
    );

    @POST("/device_bind")
    @Headers("Content-Type: application/json")
    BaseResponse bindDevice(
            @Header("Authorization") String authToken,
            @Body BindDevicePostData bindDevicePostData
    );
}
