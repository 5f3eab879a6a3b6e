package datasource;

import sourcetype.DataSourceType;

/**
 * A resource that was already loaded, and the kind of source it was loaded from.
 */
public final class ResourceDataSource implements DataSource {
    public final Object resource;
    public final DataSourceType type;

    public ResourceDataSource(Object resource, DataSourceType type) {
        this.resource = resource;
        this.type = type;
    }
}
