/*
 * Transport that finds its connection lazily. The first call to open, isClosed or getAddress runs
 * a Bluetooth service search on the remote device and takes the connection URL of the first record
 * found. It builds the real transport from that URL through CacheFactory and delegates to it
 * afterwards. The class is its own DiscoveryListener: the callbacks fill foundRecords, and
 * serviceSearchCompleted wakes the thread blocked in waitForSearch. Checked IOExceptions are
 * rethrown unchecked through sneakyThrow.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

final class ServiceLocator implements Transport, DiscoveryListener {
	private static final UUID[] defaultUuids = {new UUID("8e1f0cf7508f4875b62cfbb67fd34812", false)};
	/**
	 * The second list is searched instead of the first when the device name starts with a
	 * particular prefix.
	 */
	private static final UUID[] zeemoteUuids = {new UUID(4353)};
	
	private String name = null;
	private RemoteDevice remoteDevice = null;
	private Transport connection = null;
	
	/**
	 * Volatile because the discovery callbacks write these fields while the searching thread reads
	 * them.
	 */
	private volatile boolean searchDone = false;
	/**
	 * -1 means no completion code has arrived yet.
	 */
	private volatile int searchError = -1;
	
	private int searchId;
    private Vector foundRecords;
	
	private String discoverUrl() throws IOException {
		String url = null;
    	
    	// Makes up to three attempts, sleeping 1 s before the second attempt and 2 s before the
    	// third.
    	for(int i = 0; url == null && i < 3; i++) {
    		if(i > 0) {
    			try {
    				Thread.sleep(i * 1000);
            	} catch(InterruptedException ex) {}
    		}
    		// State is reset before each attempt so records and codes from an earlier search do
    		// not carry over.
    		foundRecords = new Vector();
    		searchId = -1;
    		searchDone = false;
    		searchError = -1;
    		
    		UUID[] uuids = defaultUuids;
            if(name != null && name.startsWith("ZeemoteLink"))
            	uuids = zeemoteUuids;
                   
            searchId = BluetoothDeviceScanner.getDiscoveryAgent().searchServices(null, uuids, remoteDevice, this);
		
            if(searchId < 0) {
            	throw new IOException();
            }
            waitForSearch();
            
            String found;
            if(foundRecords.size() > 0) {
            	ServiceRecord first = (ServiceRecord) foundRecords.elementAt(0);
            	// Asks for a URL without authentication or encryption and without requiring the
            	// master role.
            	found = first.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            } else {
            	found = null;
            }
            url = found;
            
            // Only retry when the device could not be reached.
            if(found == null && searchError != SERVICE_SEARCH_DEVICE_NOT_REACHABLE)
            	break;
    	}
    	return url;
	}
	
    ServiceLocator(String name_, RemoteDevice remoteDevice_) {
    	name = name_;
    	remoteDevice = remoteDevice_;
    }
    
    public final void open() {
    	try {
    		resolveConnection().open();
    	} catch(IOException ex) {
    		// The IOException leaves this method unchecked although it is not declared.
    		throw sneakyThrow(ex);
    	}
    }
    
    /**
     * close and isConnected never start a search; before resolution, close does nothing and
     * isConnected returns false.
     */
    public final void close() {
    	if(connection != null) {
    		connection.close();
    	}
    }
    
    public final boolean isClosed() {
    	try {
    		return resolveConnection().isClosed();
    	} catch(IOException ex) {
    		throw sneakyThrow(ex);
    	}
    }
    
    public final boolean isConnected() {
    	if(connection != null) {
    		return connection.isConnected();
    	} else {
    		return false;
    	}
    }
 
    /**
     * Needs a connection that has already been resolved, for example by open; otherwise it throws.
     */
    public final void setListener(Message l) {
    	if(connection != null) {
    		connection.setListener(l);
    	} else {
    		throw new IllegalStateException();
    	}
    }
    
    public final void write(byte[] packet) {
    	try {
    		if(connection != null) {
    			connection.write(packet);
    		} else {
    			throw new IOException();
    		}
    	} catch(IOException ex) {
    		throw sneakyThrow(ex);
    	}
    }
    
    public final byte[] read(byte[] buf) {
    	try {
    		if(connection != null) {
    			return connection.read(buf);
    		} else {
    			throw new IOException();
    		}
    	} catch(IOException ex) {
    		throw sneakyThrow(ex);
    	}
    }

	public final String getName() {
		return name;
	}
	
	public final String getAddress() {
		try {
			return resolveConnection().getAddress();
		} catch(IOException ex) {
			throw sneakyThrow(ex);
		}
	}
    
    private Transport resolveConnection() throws IOException {
    	// A successful result is cached; a failed search leaves connection null, so the next call
    	// searches again.
    	if(connection == null) {
    		String addr = discoverUrl();
    		if(addr == null) {
    			throw new IOException();
    		}
    		connection = CacheFactory.create(name, addr);
    	}
    	return connection;
    }

	/**
	 * Only service searches are started here, so device-inquiry callbacks are rejected.
	 */
	public final void deviceDiscovered(RemoteDevice remotedevice, DeviceClass deviceclass) {
		throw new IllegalStateException();
	}

	public final void inquiryCompleted(int i) {
		throw new IllegalStateException();
	}
	
	/**
	 * Can be called several times for one search; each batch of records is appended.
	 */
	public final void servicesDiscovered(int transID, ServiceRecord[] serviceRecord) {
    	for(int i = 0; i < serviceRecord.length; i++) {
    		foundRecords.addElement(serviceRecord[i]);
    	}
	}
	
	public final synchronized void serviceSearchCompleted(int transID, int responseCode) {
		searchError = responseCode;
		searchDone = true;
		// Wakes the thread waiting in waitForSearch, which holds the same monitor.
		notify();
	}
	
	private synchronized void waitForSearch() {
		// Waits up to 60 s, then cancels the search and waits up to 5 s more for the completion
		// callback; searchDone is forced true at the end, so a timed-out search returns with no
		// records.
		if(!searchDone) {
			try {
				wait(60000L);
			} catch(InterruptedException interruptedexception) {}
			if(!searchDone) {
				try {
					if(BluetoothDeviceScanner.getDiscoveryAgent().cancelServiceSearch(searchId)) {
						try {
							wait(5000L);
						} catch(InterruptedException interruptedexception) {}
					}
				} catch(IOException _ex) {}
			}
		}
		if(!searchDone) {
			searchDone = true;
		}
	}
	
	static boolean isBtSppUrl(String url) {
		boolean matchString = false;
       
        if(url != null && url.length() >= "btspp:".length()) {
        	url = url.substring(0, "btspp:".length());
        	matchString = url.equalsIgnoreCase("btspp:");
        }
        return matchString;
	}
	
	static LocalDevice fetchLocalDevice() {
    	LocalDevice dev = null;
    	
    	try {
    		// A NullPointerException here yields null, while a BluetoothStateException is rethrown
    		// unchecked.
    		dev = LocalDevice.getLocalDevice();
    	} catch(NullPointerException _ex) {
    	} catch(BluetoothStateException ex) {
    		throw sneakyThrow(ex);
    	}
    	return dev;
    }
	
	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as an unchecked type at each call site, and the declared return type lets
		// callers write throw sneakyThrow(ex) so their own method still ends in a throw.
		throw (T) thrown;
	}
}
