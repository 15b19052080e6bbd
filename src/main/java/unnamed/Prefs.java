package unnamed;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Typed values in a settings table. Keys: "zp.ace" for the auto-connect flag, "zp.dev.N.name"
 * and "zp.dev.N.url" for the device stored under index N, "zp.midlet.CLASS" for a MIDlet's flag.
 * Values are kept as Strings.
 */
final class Prefs {
    private static final String ACE = "zp.ace";

    private Prefs() {
    }

    /** The Transport stored under idx, made again from its name and address; null if none. */
    static Transport readItem(Hashtable table, int idx) {
        String url = (String) table.get("zp.dev." + idx + ".url");
        if (url == null)
            return null;
        return CacheFactory.create((String) table.get("zp.dev." + idx + ".name"), url);
    }

    static void writeItem(Hashtable table, int idx, Transport item) {
        table.put("zp.dev." + idx + ".name", item.getName());
        table.put("zp.dev." + idx + ".url", item.getAddress());
    }

    static boolean readBoolean(Hashtable table) {
        return "true".equals(table.get(ACE));
    }

    static void writeBoolean(Hashtable table, boolean value) {
        table.put(ACE, value ? "true" : "false");
    }

    static boolean has(Hashtable table, MIDlet midlet) {
        return table.containsKey(key(midlet));
    }

    static void put(Hashtable table, MIDlet midlet, boolean value) {
        table.put(key(midlet), value ? "true" : "false");
    }

    static boolean get(Hashtable table, MIDlet midlet) {
        return "true".equals(table.get(key(midlet)));
    }

    private static String key(MIDlet midlet) {
        return "zp.midlet." + midlet.getClass().getName();
    }
}
