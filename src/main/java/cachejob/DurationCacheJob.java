package cachejob;

import cache.policy.CacheJob;

import datasource.DataSource;
import datasource.ResourceDataSource;
import resulttarget.ResultTarget;

/**
 * Job whose resource lives for durationMillis from the job's creation. Once that lifetime has
 * passed, execute delivers the resource only when allowStale is set.
 */
public final class DurationCacheJob implements CacheJob {
    public final ResultTarget target;
    public final DataSource request;
    public final int durationMillis;
    public final boolean allowStale;
    private final long createdAt = System.currentTimeMillis();

    public DurationCacheJob(ResultTarget target, DataSource request, int durationMillis, boolean allowStale) {
        this.target = target;
        this.request = request;
        this.durationMillis = durationMillis;
        this.allowStale = allowStale;
    }

    @Override
    public void execute() {
        boolean expired = System.currentTimeMillis() - createdAt >= durationMillis;
        if (allowStale || !expired) {
            target.setResult(((ResourceDataSource) request).resource);
        }
    }
}
