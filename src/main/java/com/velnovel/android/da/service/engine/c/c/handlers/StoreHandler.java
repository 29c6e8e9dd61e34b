/*
 * Fetches the store item list with a GET to the "store" path and replaces the locally saved items
 * with the ones the server returns. requestStore sends the stored last-modified value as
 * If-Modified-Since when one exists. StoreResponseParser reads the answer's Last-Modified header
 * and passes it, with the parsed body, to saveStoreItems. saveStoreItems passes the time to
 * getContextByKey under the key requestStore reads, clears all saved items and saves each returned
 * one.
 */
package com.velnovel.android.da.service.engine.c.c.handlers;

import cz.msebera.android.httpclient.Header;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.StoreItem;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringUtils;
import com.velnovel.android.da.service.engine.control.EngineDelegate;
import com.velnovel.android.da.service.engine.control.ServerResponseCallback;
import com.velnovel.android.da.service.engine.databuffer.model.StoreItemEntity;
import com.velnovel.android.da.service.engine.databuffer.model.StoreResponse;
import com.velnovel.android.da.service.engine.http.DataBufferHttpClient;
import com.velnovel.android.da.service.engine.http.ResponseCodeParser;
import com.velnovel.android.da.service.engine.http.ResponseHandler;
import com.velnovel.android.da.service.engine.http.ServiceHttpClient;
import com.velnovel.android.da.service.engine.persistentStore.PersistentStoreManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Handles HTTP(s) Store requests.
 *
 */
public final class StoreHandler extends BaseHandler {

    public StoreHandler(EngineDelegate engine) {
        super(engine);
    }

    /**
     * Gets the latest available Store Items.
     * @return A result indicating whether the request was issued or not.
     */
    public final boolean requestStore(ServerResponseCallback callback) {
        // Get the last modification time that was received in the previous response.
        PersistentStoreManager dataHandler = (PersistentStoreManager)engine.getStoreFacade();
        // The empty default means that a request with no earlier time stored goes out without
        // If-Modified-Since.
        String lastModifiedTime = dataHandler.getStringValue("store_request_last_modified_time", "");

        String completeUri = buildPath("store");
        Map<String, String> extraHeaders = new HashMap<String, String>();
        if (!TextUtils.isEmpty(lastModifiedTime)) {
            extraHeaders.put(ServiceHttpClient.ifModifiedSinceHeader, lastModifiedTime);
        }
        extraHeaders.put(ServiceHttpClient.authHeader, getHashedGuid());

        ResponseHandler responseHandler = new ResponseHandler(callback, new StoreResponseParser(), null);
        // The params are an empty JSON object, so the headers are the only inputs. The method
        // returns true in every case.
        DataBufferHttpClient.getWithParams(getContext(), completeUri, "{}", extraHeaders, responseHandler);

        return true;
    }

    public final class StoreResponseParser extends ResponseCodeParser {

        @Override
        public final ServerResponseCodeEnum parseResponse(int statusCode, Header[] headers,
                                                          JSONObject responseAsJson) throws IllegalArgumentException {

            ServerResponseCodeEnum returnValue = ServerResponseCodeEnum.Ok;

            new StringBuilder()
                    .append("SuccessStoreResponseParser. Json: ")
                    .append(responseAsJson == null ? null : responseAsJson.toString());

            // Get the timestamp of when the json was modified.
            String lastModifiedTime = null;
            // Takes the first header whose name matches Last-Modified, ignoring case. If none
            // matches, lastModifiedTime stays null.
            for (Header header : headers) {
                if (StringUtils.equalsIgnoreCase(header.getName(), ServiceHttpClient.lastModifiedHeader)) {
                    lastModifiedTime = header.getValue();
                    break;
                }
            }

            // A missing header only produces a warning. The body is still parsed and saved, but no
            // new time is passed on, so the next request reuses the old one.
            if (TextUtils.isEmpty(lastModifiedTime)) {
                Logger.warn("StoreHandler", "Last-Modified header expected but not set!");
            }

            // Now parse the json.
            if (responseAsJson == null || TextUtils.isEmpty(responseAsJson.toString())
                    || "{}".equals(responseAsJson.toString())) {
                // Throws before saveStoreItems runs, so an empty answer leaves the saved items and
                // time untouched.
                throw new IllegalArgumentException("Unable to parse store response");
            } else {
                Gson gson = new Gson();
                StoreResponse storeResponse = gson.fromJson(responseAsJson.toString(), StoreResponse.class);
                saveStoreItems(storeResponse, lastModifiedTime);
            }

            return super.parseResponse(statusCode, headers, responseAsJson);
        }
    }
    
    /**
     * Saves a list of Store items.
     * 
     * @param response The entire StoreResponse containing data to persist.
     * @param lastModifiedTime The last modified timestamp.
     */
    protected static void saveStoreItems(StoreResponse response, String lastModifiedTime) {
        PersistentStoreManager dataHandler = (PersistentStoreManager)engine.getStoreFacade();
        // Only a non-empty time is passed on, under the same key requestStore reads.
        if (!TextUtils.isEmpty(lastModifiedTime)) {
            // Update the last modification time.
            dataHandler.getContextByKey("store_request_last_modified_time", lastModifiedTime);
        }

        // Now clear out the store items and save the new ones.
        dataHandler.clearStoreItems();

        // Items are cleared first and then saved one by one, so each answer replaces the whole
        // set. An empty item list leaves no items saved.
        for (StoreItemEntity item : response.items) {
            // Fill in a new copy of the wrapper entity family.
            StoreItem storeItem = new StoreItem();
            // Only id, title, price, limit and type are copied from each entity into a fresh
            // StoreItem.
            storeItem.setStoreItemId(item.id);
            storeItem.setTitle(item.title);
            storeItem.setPrice(item.price);
            storeItem.setLimit(item.limit);
            storeItem.setType(item.type);
            dataHandler.saveStoreItem(storeItem);
        }
    }

}
