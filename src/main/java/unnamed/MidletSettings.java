/*
 * Settings read from the MIDlet's application properties, with one instance per MIDlet kept in
 * sharedCache; the constructor loads the stores at once through the base class.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class MidletSettings extends BaseItemStore {

    private MIDlet midlet = null;
    
    /** One settings instance is shared per MIDlet. */
    public static ItemStore forMidlet(MIDlet midlet) {
        if (!sharedCache.containsKey(midlet)) {
            MidletSettings settings = new MidletSettings(midlet);
            sharedCache.put(midlet, settings);
        }
        return (ItemStore)sharedCache.get(midlet);
    }

    private MidletSettings(MIDlet midlet) {
        this.midlet = midlet;
        loadStores();
    }
    
    protected final String readEntry(int slot) {
        // Each slot maps to a property named with the prefix plus its number, e.g. slot 2 reads
        // "controller-quickconnect-2".
        return midlet.getAppProperty("controller-quickconnect-" + slot);
    }

    /**
     * Any value, even "false", counts as available. queryAutoConnect accepts only the exact,
     * case-sensitive "true".
     */
    protected final boolean isAutoConnectAvailable() {
        final String value = midlet.getAppProperty("zc-ac-enabled");
        if (value != null) {
            return true;
        }
        return false;
    }
    
    protected final boolean queryAutoConnect() {
        final String value = midlet.getAppProperty("zc-ac-enabled");
        if (value != null && value.equals("true")) {
            return true;
        }
        return false;
    }

    protected final boolean isSessionOpen() {
        if (session != null) {
            // The first check for a session writes true for it, then saves and reloads, so a
            // session not yet recorded counts as open.
            if(Prefs.has(session, midlet) == false) {
                Prefs.put(session, midlet, true);
                saveSession();
                loadSession();
            }
            // session is checked again after the reload before Prefs.get reads it.
            if (session != null) {
                return Prefs.get(session, midlet);
            }
        }
        
        return false;
    }
}
