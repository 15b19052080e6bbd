/*
 * Drives one JSR-82 L2CAP link from either end. startAdvertising publishes a service and waits for
 * a single client, startSearching runs a device inquiry and then a service search on each device
 * found, and connectTo opens one of the services found. Each entry point sets action, and the
 * first two also set startMode, then starts a new thread whose run dispatches on action; results
 * arrive later through FlagListener callbacks whose flag is true on failure. The connection and
 * MTUs set by a successful connect or accept are then used by readPacket, sendPacket,
 * hasPendingData and close.
 */
package unnamed;

import com.hardwire.blob.Main;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

/**
 * <p>Bluetooth L2CAP link: advertises a service, searches for it, connects
 * and exchanges packets. Each operation runs on a new thread and reports
 * its result to the listener.</p>
 */
public class BluetoothLink implements Runnable {

    /**
     * The same value goes into the published URL and into the service search filter, so both ends
     * must carry it unchanged.
     */
    private final String serviceUuid = "01834587449266546213012382234327";

    /**
     * Read back from the open connection, since the stack may settle on sizes other than the 512
     * asked for; readPacket sizes its buffer from receiveMtu.
     */
    private int receiveMtu;
    private int transmitMtu;
    private L2CAPConnection connection;
    private LocalDevice localDevice;
    private L2CAPConnectionNotifier notifier;
    /**
     * Records from the last completed search, null until one finishes; connectTo and
     * getServiceNames index it in the same order.
     */
    private Vector services;
    private String friendlyName;
    private int serviceIndex;
    /** The running search's listener and its service search; cancelSearch clears search. */
    private DeviceScanner search;
    private int serviceSearch;

    /**
     * Only stopAdvertising reads this, and it acts only when the last start was an advertise.
     */
    private byte startMode;
    private static final byte SERVER = 0;
    private static final byte CLIENT = 1;

    /**
     * Written before the thread starts and read by run on that thread.
     */
    private byte action;
    private static final byte ADVERTISE = 0;
    private static final byte SEARCH = 1;
    private static final byte CONNECT = 2;

    private FlagListener listener;

    /**
     * True while advertiseService waits in acceptAndOpen; another advertise then only makes the
     * device discoverable again and returns without calling the listener.
     */
    private boolean serverMode = false;
    /**
     * Set by close and cleared by every new connection; while it is set, hasPendingData reports
     * true.
     */
    public boolean remoteClosed;



    public BluetoothLink(FlagListener listener) {
        notifier = null;
        serverMode = false;
        this.listener = listener;
    }

    /**
     * Set only when the local device was read without an exception, so a failed attempt is retried
     * on the next start, and localDevice may stay null.
     */
    public boolean initialized = false;

    private void initLocalDevice() {
        if (initialized) {
            return;
        }
        try {
            localDevice = LocalDevice.getLocalDevice();

            friendlyName = localDevice.getFriendlyName();
            if(friendlyName == null || friendlyName.length() == 0 ||
                        friendlyName.compareTo(" ") == 0)
            {
                // A null, empty or single-space name falls back to "unknown".
                friendlyName = "unknown";
            } else {
                // Every character outside A-Z, a-z and 0-9 becomes an underscore, e.g. "My Phone!"
                // turns into "My_Phone_", since the name is appended as the name= parameter of the
                // service URL.
                final StringBuffer name = new StringBuffer(friendlyName);

                for (int i = 0, l = name.length(); i < l; i++) {
                    char c = name.charAt(i);
                    if (!((c >= 'A' && c <= 'Z') ||
                          (c >= 'a' && c <= 'z') ||
                          (c >= '0' && c <= '9'))) {
                        name.setCharAt(i, '_');
                    }
                }
                friendlyName = name.toString();
            }

            initialized = true;
        } catch (Exception e) {
        }
    }

    /** Start bt server */
    public void startAdvertising() {
        initLocalDevice();
        startMode = SERVER;
        action = ADVERTISE;
        new Thread(this).start();
    }

    public void startSearching() {
        initLocalDevice();
        startMode = CLIENT;
        action = SEARCH;
        new Thread(this).start();
    }

    /**
     * Does not call initLocalDevice, and services must come from a finished search; a null vector
     * or an id out of range makes the open throw, so onConnected reports true.
     */
    public void connectTo(int id) {
        serviceIndex = id;
        action = CONNECT;
        new Thread(this).start();

    }

    public void run() {
        switch (action) {
            case ADVERTISE:
                advertiseService();
                break;
            case SEARCH:
                searchDevices();
                break;
            case CONNECT:
                connectToService();
                break;
                
        }
    }

    private void connectToService() {
        boolean e = false;

        // bluetoothIdle stays false while the connection is being opened and is set back before
        // the listener is told.
        Main.bluetoothIdle = false;
        try {
            // false means the master role is not required.
            // The MTU parameters are appended only if missing, to avoid duplicates.
            String url = ((ServiceRecord) services.elementAt(serviceIndex)).getConnectionURL(ServiceRecord.AUTHENTICATE_NOENCRYPT, false);
            // E.g. a URL that already carries ";ReceiveMTU=256" keeps that value and gets only
            // ";TransmitMTU=512".
            if(url.indexOf("ReceiveMTU") == -1) {
                url = url + ";ReceiveMTU=" + 512;
            }
            if(url.indexOf("TransmitMTU") == -1) {
                url = url + ";TransmitMTU=" + 512;
            }

            connection = (L2CAPConnection) Connector.open(url);
            receiveMtu = connection.getReceiveMTU();
            transmitMtu = connection.getTransmitMTU();
            remoteClosed = false;
        } catch (Exception ex) {
            e = true;
        }
        Main.bluetoothIdle = true;

        listener.onConnected(e);
    }

    /**
     * Runs in two blocking phases on the link's thread: a general inquiry that collects devices
     * into the scanner, then one service search per device, each waited out on the scanner's
     * monitor.
     */
    private void searchDevices() {
        boolean e = false;
        DeviceScanner scanner = new DeviceScanner(this);
        search = scanner;
        try {
            DiscoveryAgent discoveryAgent = localDevice.getDiscoveryAgent();
            localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);


            // Starting the inquiry and waiting under the same lock means a notify on the scanner
            // cannot arrive before this thread is waiting.
            synchronized (scanner) {
                discoveryAgent.startInquiry(DiscoveryAgent.GIAC, scanner);
                try {
                    scanner.wait();
                } catch (InterruptedException ex) {
                }
            }

            // search for services on devices
            Enumeration enumDevices = scanner.devices.elements();
            // The search == scanner test ends the device loop once cancelSearch has cleared
            // search.
            while (enumDevices.hasMoreElements() && search == scanner) {

                synchronized (scanner) {
                    // Attribute 0x0100, the service name, is requested so getServiceNames can read
                    // it; the transaction id is kept so cancelSearch can cancel this search.
                    serviceSearch = discoveryAgent.searchServices(new int[]{0x0100},
                            new UUID[]{new UUID(serviceUuid, false)},
                            (RemoteDevice) enumDevices.nextElement(), scanner);
                    try {
                        scanner.wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }

            try {
                Thread.sleep(1);
            } catch (InterruptedException ie) {
            }

            // services is replaced even after a cancel, though the listener is then not told.
            services = scanner.services;
        } catch (Exception ble) {
            e = true;
        }
        // A search ended by cancelSearch reports nothing.
        if (search == scanner) {
            listener.onSearchDone(e);
        }
    }

    private void advertiseService() {
        boolean cex = false;
        String url;
        Main.bluetoothIdle = false;
        // On a repeat call while still waiting for a client, the existing service is only made
        // discoverable again.
        if(serverMode) {
            try {
                localDevice.setDiscoverable(DiscoveryAgent.GIAC);

            } catch (Exception ee) {
                cex = true;
            }
            Main.bluetoothIdle = true;

            return;
        } else {
            try {
                localDevice.setDiscoverable(DiscoveryAgent.GIAC);
                // publish service
                url = "btl2cap://localhost:" + serviceUuid + (";")
                        + ("ReceiveMTU=512;TransmitMTU=512") + (";")
                        + "authenticate=true;authorize=true;encrypt=false" + (";")
                        + "name=" + friendlyName;
                notifier = (L2CAPConnectionNotifier) Connector.open(url);
                javax.bluetooth.ServiceRecord record = localDevice.getRecord(notifier);
                // Sets ServiceAvailability (0x0008) to 0xFF as a one-byte unsigned element.
                record.setAttributeValue(0x08,new DataElement(DataElement.U_INT_1, 0xFFL));
                record.setDeviceServiceClasses(0x400000);
            } catch (Exception e) {
                cex = true;
            }
        }

        Main.bluetoothIdle = true;
        // Reports the publish result before blocking on accept. onLinkReady follows later, and
        // also fires with true if publishing failed.
        listener.onPublished(cex);

        if(!cex) {
            serverMode = true;
            try {

                // Blocks until one client connects; onLinkReady then reports the result.
                connection = notifier.acceptAndOpen();
                receiveMtu = connection.getReceiveMTU();
                transmitMtu = connection.getTransmitMTU();

                serverMode = false;
                remoteClosed = false;
                Main.bluetoothIdle = false;
                // The notifier is closed and the device hidden after the first client, so each
                // advertise serves one connection.
                try {
                    localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
                    notifier.close();
                } catch (Exception ee) {
                }
                Main.bluetoothIdle = true;
            } catch (Exception e) {
                // serverMode is cleared on failure as well, so the next startAdvertising publishes
                // a new service.
                serverMode = false;
                cex = true;
            }
        }
        listener.onLinkReady(cex);
    }

    /**
     * Only hides the device; the notifier stays open, so a pending acceptAndOpen keeps waiting.
     */
    public void stopAdvertising() {
        if (startMode == SERVER) {
            try {
                localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
            } catch (Exception e) {
            }
        }
    }



    /**
     * Ends the device inquiry or service search of the running search, which then reports
     * nothing, so a new search can start at once.
     */
    public void cancelSearch() {
        DeviceScanner scanner = search;
        search = null;
        try {
            DiscoveryAgent discoveryAgent = localDevice.getDiscoveryAgent();
            // cancelInquiry returns false when no inquiry is running for this listener, i.e. the
            // search is in its service phase, so the last stored transaction is cancelled instead.
            if (!discoveryAgent.cancelInquiry(scanner)) {
                discoveryAgent.cancelServiceSearch(serviceSearch);
            }
        } catch (Exception e) {
        }
    }

    public void close() {
        // remoteClosed is set before closing, so hasPendingData reports true even if the close
        // throws.
        try {remoteClosed = true; connection.close();} catch (Exception e) {}
        try {localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);}catch (Exception e) {}
    }

    /**
     * Returns an empty array before any search; entry i names the record that connectTo(i) would
     * open.
     */
    public String[] getServiceNames() {
        if (services == null) {
            return new String[0];
        }
        int l = services.size();

        String r[] = new String[l];
        for (int i = 0; i < l; i++) {
            javax.bluetooth.ServiceRecord sr = (javax.bluetooth.ServiceRecord) services.elementAt(i);
            r[i] = (String) sr.getAttributeValue(0x0100).getValue();

        }

        return r;
    }

    public ByteArrayInputStream readPacket() {
        try {
            // The length returned by receive is not used, so the stream always holds receiveMtu
            // bytes, zero-filled after a shorter packet.
            byte[] buf = new byte[receiveMtu];
            connection.receive(buf);
            return new ByteArrayInputStream(buf);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns true when the link was closed or ready fails, so a polling caller moves on to
     * readPacket, which can then return null.
     */
    public boolean hasPendingData() {
        if (remoteClosed) {
            return true;
        }
        try {
            return connection.ready();
        } catch (IOException ex) {
            return true;
        }
    }

    public boolean sendPacket(byte[] buf) {
        try {
            if(buf.length >  transmitMtu) {
            }

            // Any exception from send makes the result false instead of propagating.
            connection.send(buf);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
