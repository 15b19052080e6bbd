package unnamed;

import java.util.Vector;

/**
 * Indexed item storage plus one ace flag.
 */
public interface ItemStore {
	void setItem(int idx, Transport item);
	
	Transport getItem(int idx);
	
	boolean isAceEnabled();
	
	void setAceEnabled(boolean en);
	
	Vector getItems();
}
