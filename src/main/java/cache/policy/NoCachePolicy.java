package cache.policy;

import datasource.DataSource;
import resulttarget.ResultTarget;

/**
 * Delivers every request directly, with no caching.
 */
public final class NoCachePolicy implements CachePolicy {
    @Override
    public CacheJob createJob(ResultTarget target, DataSource request) {
        return new PendingCacheEntry(target, request);
    }

    @Override
    public boolean equals(Object obj) {
        // Any two instances are equal because the class has no state.
        return obj instanceof NoCachePolicy;
    }

    @Override
    public int hashCode() {
        // Hashing by class keeps this consistent with equals for all instances.
        return NoCachePolicy.class.hashCode();
    }
}
