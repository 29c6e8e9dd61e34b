/*
 * Holds upload and download byte counts, with setters that also keep the highest value ever set.
 */
package com.velnovel.android.da.service.engine.persistentStore.legacy;

public final class TrafficCounters {
    public long uploadTotal;
    public long downloadTotal;
    public long uploadBytes;
    public long downloadBytes;
    public long peakUploadBytes;
    public long peakDownloadBytes;

    /**
     * The peak never drops: setting 500 and then 200 leaves uploadBytes at 200 and peakUploadBytes
     * at 500.
     */
    public final void setUploadBytes(final long uploadBytes) {
        this.uploadBytes = uploadBytes;
        this.peakUploadBytes = Math.max(uploadBytes, peakUploadBytes);
    }

    public final void setDownloadBytes(final long downloadBytes) {
        this.downloadBytes = downloadBytes;
        this.peakDownloadBytes = Math.max(downloadBytes, peakDownloadBytes);
    }

}
