package cache.policy;

import datasource.ContentDataSource;
import datasource.DataSource;
import datasource.ResourceDataSource;
import resulttarget.ResultTarget;

/**
 * Job that hands the request's resource or uri to the target with no caching.
 */
public final class PendingCacheEntry implements CacheJob {
    public final ResultTarget target;
    public final DataSource request;

    public PendingCacheEntry(ResultTarget target, DataSource request) {
        this.target = target;
        this.request = request;
    }

    @Override
    public void execute() {
        // Only ResourceDataSource and ContentDataSource are accepted; any other DataSource subtype
        // throws when the job runs.
        if (request instanceof ResourceDataSource) {
            target.setResult(((ResourceDataSource) request).resource);
        } else if (request instanceof ContentDataSource) {
            target.setResult(((ContentDataSource) request).uri);
        } else {
            throw new kotlin.NoWhenBranchMatchedException();
        }
    }
}
