package unnamed;

import java.util.Vector;

/**
 * Indexed item storage plus the auto-connect flag.
 */
public interface ItemStore {
	void setItem(int idx, Transport item);
	
	Transport getItem(int idx);
	
	boolean isAutoConnectEnabled();
	
	void setAutoConnectEnabled(boolean en);
	
	Vector getItems();
}
