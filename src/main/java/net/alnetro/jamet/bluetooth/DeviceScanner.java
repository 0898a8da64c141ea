/*
 * Runs a Bluetooth device inquiry and then searches the found devices one at a time for the
 * service UUID from ServiceUtil, reporting each stage to a ScanListener. startScan begins the
 * inquiry, and deviceDiscovered fills the two parallel arrays. inquiryCompleted queries the first
 * device, and each serviceSearchCompleted moves currentDevice on and queries the next, so only one
 * service search runs at a time. servicesDiscovered stores a match at currentDevice, so that index
 * must stay in step with the search order. stopScan and a search with no matches call reset, which
 * nulls the arrays that startScan then reallocates.
 */
package net.alnetro.jamet.bluetooth;

import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

import unnamed.ScanListener;

public final class DeviceScanner implements DiscoveryListener {
  private LocalDevice localDevice;

  private DiscoveryAgent agent;

  private ScanListener listener;

  /**
   * Index in devices of the device whose service search is running. It is -1 before the first
   * nextDevice call, so that call returns slot 0.
   */
  private int currentDevice = -1;

  /**
   * {@link RemoteDevice} 配列に格納された実際のデバイスオブジェクトの数
   */
  private int deviceCount = 0;

  /**
   * Number of non-null entries in records, reported to the listener with the array.
   */
  private int serviceCount = 0;

  /**
   * Fixed capacity of 32, shared by deviceClasses; deviceDiscovered drops any device beyond it.
   */
  private RemoteDevice[] devices = new RemoteDevice[32];

  private DeviceClass[] deviceClasses = new DeviceClass[32];

  /**
   * Sized to deviceCount once the inquiry ends and indexed like devices; a null slot means that
   * device offered no matching service.
   */
  private ServiceRecord[] records;

  public DeviceScanner(
      ScanListener listener,
      LocalDevice localDevice
      ) {
    this.listener = listener;
    this.localDevice = localDevice;
  }

  public final void startScan() throws BluetoothStateException {
    this.listener.onScanStarted();

    // After reset these arrays are null, so a repeated scan needs fresh ones before
    // deviceDiscovered writes into them.
    if (this.devices == null) {
      this.devices = new RemoteDevice[32];
      this.deviceClasses = new DeviceClass[32];
    }

    this.localDevice.setDiscoverable(DiscoveryAgent.GIAC);
    this.agent = this.localDevice.getDiscoveryAgent();
    this.agent.startInquiry(DiscoveryAgent.GIAC, this);
  }

  public final void stopScan() {
    this.agent.cancelInquiry(this);
    this.listener.onScanStopped();
    this.reset();
  }

  private void reset() {
    this.currentDevice = -1;
    this.deviceCount = 0;
    this.serviceCount = 0;
    this.devices = null;
    this.deviceClasses = null;
    this.records = null;
  }

  /**
   * Advances currentDevice only when another filled slot exists. For example, with deviceCount 3
   * and currentDevice 2 it returns null and leaves the index at 2.
   */
  private RemoteDevice nextDevice() {
    if (this.currentDevice + 1 < this.deviceCount) {
      if (this.devices[this.currentDevice + 1] != null) {
        return this.devices[++this.currentDevice];
      }
    }
    return null;
  }

  /**
   * The search is asynchronous and its results arrive through servicesDiscovered and
   * serviceSearchCompleted. A failed name lookup only skips the listener notice.
   */
  private void queryDevice(RemoteDevice aDevice) throws BluetoothStateException {
    UUID[] uuids = {ServiceUtil.serviceUuid};
    int[] attributes = {0x100};

    this.agent.searchServices(
        attributes,
        uuids,
        aDevice,
        this
        );

    try {
      this.listener.onQueryingDevice(aDevice.getFriendlyName(false));
    } catch (IOException e1) {
    }
  }

  public final void deviceDiscovered(
      RemoteDevice aDevice,
      DeviceClass aClass
      ) {
    // With 32 devices stored, the 33rd and any later discovery are ignored and onDeviceFound is
    // not called.
    if (this.deviceCount < 32) {
      this.devices[this.deviceCount] = aDevice;
      this.deviceClasses[this.deviceCount] = aClass;
      this.deviceCount++;
      this.listener.onDeviceFound();
    }
  }

  public final void inquiryCompleted(int discType) {
    // A cancelled inquiry comes from stopScan, which has already reset the state, so no service
    // search starts.
    if (discType == DiscoveryListener.INQUIRY_TERMINATED) {
      return;
    }

    if (this.deviceCount == 0) {
      this.listener.onNoDeviceFound();
      return;
    }

    RemoteDevice deviceToQuery = null;

    try {
      this.records = new ServiceRecord[this.deviceCount];
      deviceToQuery = this.nextDevice();

      if (deviceToQuery != null) {
        this.listener.onServiceSearchStarted();
        this.queryDevice(deviceToQuery);
      }
    } catch (BluetoothStateException e1) {
    }
  }

  public final void servicesDiscovered(
      int transId,
      ServiceRecord[] aRecord
      ) {
    // Only the first record of each batch is checked, and it is stored at the slot of the device
    // being searched.
    if (ServiceUtil.hasService(aRecord[0], ServiceUtil.serviceUuid)) {
      this.records[this.currentDevice] = aRecord[0];
      this.serviceCount++;
    }
  }

  public final void serviceSearchCompleted(
      int transId,
      int respCode
      ) {
    RemoteDevice deviceToQuery = null;
    switch (respCode)
    {
      case DiscoveryListener.SERVICE_SEARCH_ERROR:
      case DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE:
        {
          // An error or unreachable device removes any record already stored for it, keeping
          // serviceCount equal to the non-null slots.
          if (this.records[this.currentDevice] != null)
          {
            this.records[this.currentDevice] = null;
            this.serviceCount--;
          }
        }
        break;
    }

    // A terminated search ends the chain, and no further device is queried.
    if (respCode != DiscoveryListener.SERVICE_SEARCH_TERMINATED)
    {
      try {
        deviceToQuery = this.nextDevice();

        if (deviceToQuery != null) {
          this.queryDevice(deviceToQuery);
          return;
        }

        // The records array keeps a null slot for each device without the service, and the count
        // tells how many slots are filled. State is reset only when nothing matched.
        if (this.serviceCount > 0) this.listener.onServicesFound(this.records, this.serviceCount);
        else {
          this.listener.onServicesFound(
            null,
            0
            );

          this.reset();
        }
      } catch (BluetoothStateException e1) {
      }
    }
  }
};
