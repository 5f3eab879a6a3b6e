package cache.policy;

import datasource.DataSource;
import resulttarget.ResultTarget;

/**
 * Chooses how a DataSource becomes a CacheJob that delivers into a ResultTarget.
 */
public interface CachePolicy {
    CacheJob createJob(ResultTarget target, DataSource dataSource);

    /**
     * Interface fields are implicitly static final, so every caller shares this one instance.
     */
    NoCachePolicy NO_CACHE = new NoCachePolicy();
}
