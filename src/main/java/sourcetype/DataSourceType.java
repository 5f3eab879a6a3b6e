package sourcetype;

/**
 * The kind of source a resource was loaded from.
 */
public enum DataSourceType {
    MEMORY_CACHE,
    DISK,
    NETWORK
}
