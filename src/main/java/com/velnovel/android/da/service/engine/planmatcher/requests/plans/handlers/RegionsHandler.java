package com.velnovel.android.da.service.engine.planmatcher.requests.plans.handlers;

import cz.msebera.android.httpclient.Header;

import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.sdk.entities.AvailableRegion;
import com.velnovel.android.da.common.sdk.entities.Location;
import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.da.common.sdk.entities.planRecommender.Region;
import com.velnovel.android.da.common.sdk.entities.planRecommender.RegionsResponse;
import com.velnovel.android.da.service.engine.http.ResponseCodeParser;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;
import com.velnovel.android.da.service.engine.planmatcher.BaseRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Stores the regions offered for a country and picks a default. countryIso and location should be
 * set before a response is parsed, because they decide flushing and the location fallback.
 */
public final class RegionsHandler extends BaseRequest
{
    public String countryIso;

    public Location location;

    public RegionsHandler(com.velnovel.android.da.service.engine.control.EngineHost engine)
    {
        super(engine);
    }
    public final class RegionsResponseParser extends ResponseCodeParser
    {
        @Override
        public final ServerResponseCodeEnum parseResponse(int statusCode, Header[] headers, JSONObject json) throws IllegalArgumentException
        {
            new StringBuilder("SuccessRegionsResponseParser. Json: ").append(json == null ? null : json.toString());

            if (json == null || TextUtils.isEmpty(json.toString()) || "{}".equals(json.toString()))
            {
                throw new IllegalArgumentException("Unable to parse regions response");
            }

            Gson regionsResponseGson = new Gson();
            RegionsResponse regionsResponse = regionsResponseGson.fromJson(json.toString(), RegionsResponse.class);

            processRegions(regionsResponse);

            return super.parseResponse(statusCode, headers, json);
        }
    }

    protected final void processRegions(RegionsResponse regionsResponse)
    {
        StoreFacade store = engine.getStoreFacade();
        List<Region> availableRegions = regionsResponse.getAvailableRegions();
        String lastKnownNetworkCountryIso = store.getStringValue("last_known_network_country_iso", "");

        // With no regions, the engine is flushed and disabled, and the stored default region is
        // left as it is.
        if (availableRegions == null || availableRegions.size() == 0)
        {
            engine.flush();
            engine.setEnabled(false);
        }
        else
        {
            engine.setEnabled(true);


            // If we are moving from a different region
            // to this region, we have to flush the
            // engine.
            if (!lastKnownNetworkCountryIso.equals(countryIso))
            {
                engine.flush();
            }

            // Prepare Available Region List
            // -----------------------------
            List<AvailableRegion> tempRegions = new ArrayList<AvailableRegion>();
            for (Region region : availableRegions)
            {
                tempRegions.add(new AvailableRegion(region));
            }

            // Check if there are existing regions
            // If there are, we'll only be adding the items we don't have
            // in the current region and removing the older ones;
            List<AvailableRegion> existing = store.getAllRegions();
            // The reconcile relies on AvailableRegion equality. Stored regions missing from the
            // response are removed, and only regions not already stored are added.
            if (existing != null && existing.size() > 0)
            {
                // Keep only the ones that are no longer valid
                existing.removeAll(tempRegions);

                // Remove them from store
                for (AvailableRegion region : existing)
                {
                    store.removeRegion(region.getRegionCode());
                }

                // We now clear the existing list
                existing.clear();

                // Remove those that we already have from the list
                // so that we don't insert repetitive data
                tempRegions.removeAll(store.getAllRegions());
            }

            // Place data in store
            for (AvailableRegion region : tempRegions)
            {
                store.addRegion(region);
            }

            // Release
            if (existing != null)
            {
                existing.clear();
            }

            List<AvailableRegion> regions = store.getAllRegions();
            Collections.sort(regions);

            // Get default region code from store or 
            // default region in regions response then
            // try to set it.
            // ----------------------------------------
            String regionCode = "";
            // A previously stored choice wins over the response's default region.
            String defaultRegion = store.getStringValue("region_request_default_region", regionsResponse.getDefaultRegion());

            // With neither a stored choice nor a response default, fall back to the geocoded admin
            // area matched against region names.
            if (TextUtils.isEmpty(defaultRegion))
            {
                // Try to see if we can get a region from the location.
                String adminArea = getAdminAreaFromLocation();
                defaultRegion = findRegionCode(availableRegions, adminArea);
            }

            // Find a region that matches the codes
            // and set it as default; fall back to the first one.
            // -----------------------------------
            for (AvailableRegion region : regions)
            {
                if (regionCode.isEmpty())
                {
                    regionCode = region.getRegionCode();
                }

                if (region.getRegionCode().equals(defaultRegion))
                {
                    regionCode = region.getRegionCode();
                }
            }

            // With no stored regions, this saves an empty code. Saving the choice means it
            // overrides the server's default on the next response.
            store.getContextByKey("region_request_default_region", String.valueOf(regionCode));
        }
    }


    private String getAdminAreaFromLocation()
    {
        // Try to get an admin area using the location.
        // ---------------------------------------------
        Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());

        if (location != null)
        {
            // Coordinates are held in millionths of a degree, so 49282730 becomes 49.28273.
            double latitude = location.getLatitude() / 1E6;
            double longitude = location.getLongitude() / 1E6;
            List<Address> addresses = new ArrayList<Address>();

            try
            {
                // Only one result is requested. On IOException the list stays empty and null is
                // returned.
                addresses = geocoder.getFromLocation(latitude, longitude, 1);
            }
            catch (IOException e)
            {
                Logger.error("RegionsHandler", "Caught an IOException. e: " + e.getMessage());
            }

            if (addresses != null && !addresses.isEmpty())
            {
                return addresses.get(0).getAdminArea();
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive name match. Returns the code of the first matching region, or null
     * when nothing matches.
     */
    private static String findRegionCode(List<Region> regions, String name)
    {
        if (regions == null || regions.size() == 0 || name == null)
        {
            return null;
        }
        else
        {
            for (Region region : regions)
            {
                if (name.equals(region.getName()))
                {
                    return region.getCode();
                }
            }
            return null;
        }
    }
}
