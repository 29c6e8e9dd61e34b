package com.velnovel.android.da.service.engine.monitor.location;

/**
 * An immutable location fix with coordinates in micro-degrees, the unit the stored Location
 * entities use.
 */
public final class GeoLocation
{
    private final int latitude;
    private final int longitude;

    /** Seconds of arc the coordinates were rounded to. */
    public final int granularity;
    /** Accuracy radius in metres. */
    public final double accuracy;
    /** Time of the fix in milliseconds since the epoch. */
    public final long time;
    public final String provider;

    private GeoLocation(Builder builder)
    {
        latitude = (int) Math.round(builder.latitude * 1E6);
        longitude = (int) Math.round(builder.longitude * 1E6);
        granularity = builder.granularity;
        accuracy = builder.accuracy;
        time = builder.time;
        provider = builder.provider;
    }

    /**
     * Latitude in micro-degrees.
     */
    public int getLatitude()
    {
        return latitude;
    }

    /**
     * Longitude in micro-degrees.
     */
    public int getLongitude()
    {
        return longitude;
    }

    @Override
    public String toString()
    {
        return "GeoLocation{" + latitude + ", " + longitude + ", accuracy=" + accuracy + ", time=" + time + "}";
    }

    public static final class Builder
    {
        private final double latitude;
        private final double longitude;
        private final int granularity;

        public double accuracy;
        public long time;
        public String provider = "";

        /**
         * @param latitude    degrees
         * @param longitude   degrees
         * @param granularity seconds of arc the coordinates were rounded to
         */
        public Builder(double latitude, double longitude, int granularity)
        {
            this.latitude = latitude;
            this.longitude = longitude;
            this.granularity = granularity;
        }

        public GeoLocation build()
        {
            return new GeoLocation(this);
        }
    }
}
