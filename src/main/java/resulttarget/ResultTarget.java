package resulttarget;

/**
 * Receives what a CacheJob delivers: a resource or a uri.
 */
public interface ResultTarget {
    void setResult(Object result);
}
