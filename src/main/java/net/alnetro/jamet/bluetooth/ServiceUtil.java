package net.alnetro.jamet.bluetooth;

import java.util.Enumeration;

import javax.bluetooth.DataElement;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

public abstract class ServiceUtil {
  public static final UUID serviceUuid = new UUID(
      "F0AA3459EB78CD5532948DDCEF918A",
      false
      );

  private static final UUID browseGroupUuid = new UUID(0x1002);

  private ServiceUtil() {
  }

  public static final boolean hasService(
      ServiceRecord aRecord,
      UUID anUuid
      ) {
    DataElement de1;
    // 属性 0x0001: ServiceClassIDList
    if ((de1 = aRecord.getAttributeValue(
            1
            )) != null) {
      if (de1.getDataType() != DataElement.DATSEQ) return false;

      DataElement e2;
      for (
          Enumeration e1 = (Enumeration)de1.getValue();
          e1.hasMoreElements();
          ) {
        if ((e2 = (DataElement)e1.nextElement())
            .getDataType() == DataElement.UUID
            && anUuid
            .equals(e2.getValue()))
          return true;
      }
    }
    return false;
  }
};
