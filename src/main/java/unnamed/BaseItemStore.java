/*
 * Stores numbered transport items and an auto-connect flag in two Hashtables that SettingsStorage
 * loads and saves: a persistent table and a session table. loadStores must run before any getter
 * or setter, because it fills both tables and the useSession flag that they consult. While a
 * session is open, reads try the session table and fall back to the persistent one, and writes go
 * to both tables, each saved at once.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

abstract class BaseItemStore implements ItemStore {
	/**
	 * Built on the first getItems call and returned unchanged after that.
	 */
	private Vector items = null;
	
	private boolean useSession;
	private Hashtable persistent;
	protected Hashtable session;
	
	/**
	 * Loads the session table, then the persistent one, and only then samples isSessionOpen; a
	 * table whose load fails is left null.
	 */
	protected void loadStores() {
		loadSession();
		
		try {
			persistent = SettingsStorage.loadPersistent();
		} catch(IOException _ex) {
			persistent = null;
		}
		useSession = isSessionOpen();
	}
	
	protected void loadSession() {
		try {
			session = SettingsStorage.loadSession();
		} catch(IOException _ex) {
			session = null;
		}
	}
	
	/**
	 * Save failures are swallowed, so the in-memory table keeps the change even if it never
	 * reached storage.
	 */
	protected void saveSession() {
		try {
			SettingsStorage.saveSession(session);
		} catch(IOException _ex) {
		}
	}
	
	private void savePersistent() {
		try {
			SettingsStorage.savePersistent(persistent);
		} catch(IOException _ex) {
		}
	}
	
	protected BaseItemStore() {
	}
	
	/**
	 * Example: with a session open and no item 3 in it, the session read gives null, so item 3 is
	 * read from the persistent table instead.
	 */
	public Transport getItem(int idx) {	
		Hashtable src = null;
		
		if(useSession)
			src = session;
		else
			src = persistent;
		
		Transport result = Prefs.readItem(src, idx);
		if(result == null && useSession) {
			result = Prefs.readItem(persistent, idx);
		}
		return result;
	}

	public void setItem(int idx, Transport item) {
		Prefs.writeItem(persistent, idx, item);
		savePersistent();
		if(useSession) {
			Prefs.writeItem(session, idx, item);
			saveSession();
		}
	}
	
	public boolean isAutoConnectEnabled() {
		Hashtable src = null;
		
		if(useSession)
			src = session;
		else
			src = persistent;
    	
		// If the session lacks the flag but the persistent table has it, that value is first
		// written into both tables through setAutoConnectEnabled.
		if(useSession && !session.containsKey("zp.ace") && persistent.containsKey("zp.ace")) {
			setAutoConnectEnabled(Prefs.readBoolean(persistent));
		}
		
		// Used when the flag is absent and no auto-connect query is available; whatever value is
		// chosen is stored, so later calls read it instead of asking again.
		boolean result = true;
		
		if(!src.containsKey("zp.ace")) {
			if(isAutoConnectAvailable()) {
				result = queryAutoConnect();
			}
			setAutoConnectEnabled(result);
		} else {
			result = Prefs.readBoolean(src);
		}
		return result;
    }
    
    public void setAutoConnectEnabled(boolean en) {
    	Prefs.writeBoolean(persistent, en);
		savePersistent();
		if(useSession) {
			Prefs.writeBoolean(session, en);
			saveSession();
		}
    }
    
	protected abstract String readEntry(int idx);
	
	public Vector getItems() {
		if(items == null) {
			items = new Vector();
		
			int offset = 1;
			String entry = null;
			
			// Entries have the form "name:url" and are numbered from 1.
			while((entry = readEntry(offset)) != null) {
				int split = entry.indexOf(':');
				
				if(split >= 0) {
					String address = entry.substring(0, split);
					String url = entry.substring(split + 1);
					
					if(address != null && url != null) {
						items.addElement(CacheFactory.create(address, url));
					}
				}
				offset++;
			}
		}
		return items;
	}
	
	protected abstract boolean isAutoConnectAvailable();
	
	protected abstract boolean queryAutoConnect();
	
	protected abstract boolean isSessionOpen();
	
	protected static Hashtable sharedCache = new Hashtable();
}
