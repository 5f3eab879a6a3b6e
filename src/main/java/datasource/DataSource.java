package datasource;

/**
 * Where a cached result comes from: a loaded resource or a content uri.
 */
public interface DataSource {
}
