/*
 * Lazily creates and keeps one cache, and opens HTTP request transports with keep-alive enabled
 * for a parameter and URL.
 */
package unnamed;

class Loader {

    private Cache cache;

    public final Cache getCache() {
        if (cache == null) {
            cache = new BluetoothDeviceScanner();
        }
        return cache;
    }

    public Transport openConnection(String param, String url) {
        HttpRequest connection = new HttpRequest(param, url);
        connection.setKeepAlive(true);
        return connection;
    }

}
