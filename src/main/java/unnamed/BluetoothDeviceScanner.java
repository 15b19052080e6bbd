/*
 * Searches for nearby Bluetooth devices by general inquiry and turns each into a named
 * ServiceLocator. search blocks the caller. It starts the inquiry and waits on this object's
 * monitor until inquiryCompleted wakes it, while deviceDiscovered collects devices. It then asks
 * each device for its friendly name, reports each name to the listener, and publishes the list
 * only at the end.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

/**
 * Controller search by Bluetooth device inquiry. Every device found becomes a
 * {@link ServiceLocator} named by its friendly name, which finds its service when first used.
 */
final class BluetoothDeviceScanner implements Cache, DiscoveryListener {
    /**
     * Holds the previous search's results until a new search finishes naming, so getFound never
     * sees a half-built list.
     */
    private Vector entries = new Vector();
    private Vector devices;
    private volatile boolean running = false;
    private volatile boolean cancelled = false;
    private boolean inquiryDone;

    static DiscoveryAgent getDiscoveryAgent() throws BluetoothStateException {
        return ServiceLocator.fetchLocalDevice().getDiscoveryAgent();
    }

    public final void search(LabelListener listener) throws IOException {
        this.devices = new Vector();
        this.cancelled = false;
        this.running = true;
        try {
            // The reset of inquiryDone and the wait share the monitor with inquiryCompleted, so
            // its notifyAll cannot slip in between the check and wait().
            synchronized (this) {
                this.inquiryDone = false;
                // A false return means no inquiry was started; the finally block still clears
                // running.
                if (!getDiscoveryAgent().startInquiry(DiscoveryAgent.GIAC, this))
                    throw new IOException();
                // The loop re-checks the flag after an interrupt, so only inquiryCompleted ends
                // the wait.
                while (!this.inquiryDone) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            // Names are asked for after the inquiry; each one is shown as it arrives.
            Vector found = new Vector();
            // A cancel stops the naming early, and the devices named so far still become entries.
            for (int i = 0; i < this.devices.size() && !this.cancelled; i++) {
                RemoteDevice device = (RemoteDevice) this.devices.elementAt(i);
                String name;
                try {
                    // With false, a name the stack already holds may be used instead of asking the
                    // device again.
                    name = device.getFriendlyName(false);
                } catch (IOException e) {
                    name = null;
                }
                if (name == null || name.length() == 0)
                    name = device.getBluetoothAddress();
                listener.labelChanged(name);
                found.addElement(new ServiceLocator(name, device));
            }
            this.entries = found;
        } finally {
            this.running = false;
        }
    }

    public final Vector getFound() {
        return this.entries;
    }

    public final void cancel() throws IOException {
        this.cancelled = true;
        getDiscoveryAgent().cancelInquiry(this);
    }

    public final boolean isRunning() {
        return this.running;
    }

    public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
        // The same device can be reported more than once; it is kept once.
        if (!this.devices.contains(device))
            this.devices.addElement(device);
    }

    /**
     * Any end of the inquiry, whether completed, cancelled or failed, wakes search.
     */
    public final synchronized void inquiryCompleted(int discType) {
        this.inquiryDone = true;
        notifyAll();
    }

    /**
     * Service searches are made by each ServiceLocator, never with this listener.
     */
    public final void servicesDiscovered(int transID, ServiceRecord[] records) {
        throw new IllegalStateException();
    }

    public final void serviceSearchCompleted(int transID, int respCode) {
        throw new IllegalStateException();
    }
}
