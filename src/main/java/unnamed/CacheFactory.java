package unnamed;

/**
 * Static access to the platform's search and connections, made by a {@link Loader}.
 */
final class CacheFactory {
    private static final Loader loader = new Loader();

    private CacheFactory() {
    }

    static Cache create() {
        return loader.getCache();
    }

    static Transport create(String name, String url) {
        return loader.openConnection(name, url);
    }
}
