/*
 * Checks CachePolicy through the results its CacheJobs deliver. NO_CACHE delivers at once, a
 * duration policy wraps only non-memory resources in a DurationCacheJob, and policies compare by
 * value.
 */
package cache.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cachejob.DurationCacheJob;
import datasource.ContentDataSource;
import datasource.ResourceDataSource;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import sourcetype.DataSourceType;

public class CachePolicyTest {
    /**
     * Serves as the ResultTarget through delivered::add and keeps delivery order.
     */
    private final List<Object> delivered = new ArrayList<>();

    @Test
    public void noCacheDeliversResourcesAndUrisDirectly() {
        CachePolicy.NO_CACHE.createJob(delivered::add, new ResourceDataSource("bitmap", DataSourceType.NETWORK)).execute();
        CachePolicy.NO_CACHE.createJob(delivered::add, new ContentDataSource("content://media/1")).execute();
        assertEquals(List.of("bitmap", "content://media/1"), delivered);
    }

    @Test
    public void durationPolicyTimesOnlyResourcesNotFromMemoryCache() throws Exception {
        // With a 50 ms lifetime, the first execute falls within it and delivers "disk". The
        // execute after an 80 ms sleep is past it and delivers nothing, so the job must not allow
        // stale results. The pending entries are never executed.
        DurationCachePolicy policy = new DurationCachePolicy(50);
        assertTrue(policy.createJob(delivered::add, new ResourceDataSource("m", DataSourceType.MEMORY_CACHE)) instanceof PendingCacheEntry);
        assertTrue(policy.createJob(delivered::add, new ContentDataSource("content://x")) instanceof PendingCacheEntry);
        CacheJob timed = policy.createJob(delivered::add, new ResourceDataSource("disk", DataSourceType.DISK));
        assertTrue(timed instanceof DurationCacheJob);
        timed.execute();
        Thread.sleep(80);
        timed.execute();
        assertEquals(List.of("disk"), delivered);
    }

    @Test
    public void durationMustBePositiveAndPoliciesCompareByValue() {
        // A zero duration is rejected. Equal durations give equal policies and a fixed hash code,
        // and NoCachePolicy equals NO_CACHE.
        assertThrows(IllegalArgumentException.class, () -> new DurationCachePolicy(0));
        assertEquals(new DurationCachePolicy(1000), new DurationCachePolicy(1000));
        assertEquals(32237, new DurationCachePolicy(1000).hashCode());
        assertNotEquals(new DurationCachePolicy(1000), new DurationCachePolicy(2000));
        assertEquals(new NoCachePolicy(), CachePolicy.NO_CACHE);
    }
}
