/*
 * Holds the service UUID shared by RoomServer, which registers it, and DeviceScanner, which
 * searches for and matches it. Also tests whether a service record lists a given UUID.
 */
package net.alnetro.jamet.bluetooth;

import java.util.Enumeration;

import javax.bluetooth.DataElement;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

public abstract class ServiceUtil {
  /**
   * The false argument marks this as a long UUID rather than a 16-bit short one.
   */
  public static final UUID serviceUuid = new UUID(
      "F0AA3459EB78CD5532948DDCEF918A",
      false
      );

  private static final UUID browseGroupUuid = new UUID(0x1002);

  private ServiceUtil() {
  }

  /**
   * Returns true only when attribute 1 exists, is a DATSEQ, and contains a UUID element equal to
   * anUuid. A missing attribute or any other type gives false.
   */
  public static final boolean hasService(
      ServiceRecord aRecord,
      UUID anUuid
      ) {
    DataElement classIds;
    // 属性 0x0001: ServiceClassIDList
    if ((classIds = aRecord.getAttributeValue(
            1
            )) != null) {
      if (classIds.getDataType() != DataElement.DATSEQ) return false;

      DataElement classId;
      for (
          Enumeration elements = (Enumeration)classIds.getValue();
          elements.hasMoreElements();
          ) {
        if ((classId = (DataElement)elements.nextElement())
            .getDataType() == DataElement.UUID
            && anUuid
            .equals(classId.getValue()))
          return true;
      }
    }
    return false;
  }
};
