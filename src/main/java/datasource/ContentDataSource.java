package datasource;

/**
 * A result that is only known by its content uri.
 */
public final class ContentDataSource implements DataSource {
    public final String uri;

    public ContentDataSource(String uri) {
        this.uri = uri;
    }
}
