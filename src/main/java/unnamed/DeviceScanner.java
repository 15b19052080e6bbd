/*
 * Collects Bluetooth devices and service records reported by a javax.bluetooth discovery agent.
 * The inquiry-completed and search-completed callbacks call notify on this object, so the caller
 * has to start a search and then wait on the scanner's monitor to resume.
 */
package unnamed;

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

class DeviceScanner implements DiscoveryListener {
    public Vector devices;
    public Vector services;
    private final BluetoothLink owner;

    public DeviceScanner(BluetoothLink owner) {
        this.owner = owner;
        this.devices = new Vector();
        this.services = new Vector();
    }

    /**
     * Keeps only devices whose major class and service-class bits match these values, each device
     * once.
     */
    public void deviceDiscovered(RemoteDevice device, DeviceClass dc) {
        if (dc.getMajorDeviceClass() == 512
            && (dc.getServiceClasses() & 4194304) != 0
            && !this.devices.contains(device)) {
            this.devices.addElement(device);
        }
    }

    public void inquiryCompleted(int discType) {
        synchronized (this) {
            this.notify();
        }
    }

    public void servicesDiscovered(int transID, ServiceRecord[] records) {
        // Only a batch holding exactly one record is kept.
        if (records == null || records.length != 1) {
            return;
        }
        this.services.addElement(records[0]);
    }

    public void serviceSearchCompleted(int transID, int responseCode) {
        synchronized (this) {
            this.notify();
        }
    }
}
