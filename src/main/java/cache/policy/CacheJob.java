package cache.policy;

/**
 * Work that a CachePolicy creates for one request; execute delivers the result to its target.
 */
public interface CacheJob {
    void execute();
}
