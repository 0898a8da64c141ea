package unnamed;

import javax.bluetooth.ServiceRecord;

/**
 * Receives the progress of a {@link net.alnetro.jamet.bluetooth.DeviceScanner} search.
 */
public interface ScanListener {
  public void onScanStarted();

  public void onScanStopped();

  public void onQueryingDevice(String friendlyName);

  public void onDeviceFound();

  public void onNoDeviceFound();

  public void onServiceSearchStarted();

  /**
   * @param records one slot per device, null where the device has no room
   * @param index how many records are usable
   */
  public void onServicesFound(ServiceRecord[] records, int index);
}
