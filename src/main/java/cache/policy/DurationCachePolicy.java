package cache.policy;

import cachejob.DurationCacheJob;

import sourcetype.DataSourceType;

import datasource.DataSource;
import datasource.ResourceDataSource;
import resulttarget.ResultTarget;

/**
 * Cache policy with a fixed lifetime; allowStale is always false for instances built here.
 */
public final class DurationCachePolicy implements CachePolicy {
    public final int durationMillis;
    public final boolean allowStale;

    /**
     * Zero or negative durations are rejected, so durationMillis is always at least 1.
     */
    public DurationCachePolicy(int durationMillis) {
        this.durationMillis = durationMillis;
        this.allowStale = false;
        if (durationMillis <= 0) {
            throw new IllegalArgumentException("durationMillis must be > 0.");
        }
    }

    @Override
    public CacheJob createJob(ResultTarget target, DataSource request) {
        // Plain content sources and resources already in the memory cache are delivered directly;
        // only other resource types get a timed job.
        return !(request instanceof ResourceDataSource) || ((ResourceDataSource) request).type == DataSourceType.MEMORY_CACHE ? 
                new PendingCacheEntry(target, request) : 
                new DurationCacheJob(target, request, durationMillis, allowStale);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Equality is by value, so two policies built with the same duration are equal.
        return other instanceof DurationCachePolicy && 
               durationMillis == ((DurationCachePolicy) other).durationMillis && 
               allowStale == ((DurationCachePolicy) other).allowStale;
    }

    @Override
    public int hashCode() {
        // For example, 1000 ms and allowStale false gives 31 * 1000 + 1237 = 32237.
        int result = durationMillis;
        result = 31 * result + Boolean.hashCode(allowStale);
        return result;
    }
}
