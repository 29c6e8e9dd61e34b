/*
 * Holds one usage data point (timestamp, count, byte total and a collapsed flag) in public fields
 * set once by the constructor.
 */
package com.velnovel.android.da.service.engine.persistentStore.keys;

public final class UsageSnapshot {
	public long timestamp;
	public int count;
	public long usageBytes;
	public boolean collapsed;

	public UsageSnapshot(long timestamp, int count, long usageBytes, boolean collapsed) {
		this.timestamp = timestamp;
		this.count = count;
		this.usageBytes = usageBytes;
		this.collapsed = collapsed;
	}
}
