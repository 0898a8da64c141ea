package unnamed;

/**
 * A member's nickname and the device index that whispers to them are sent to.
 */
public final class PeerEntry {
  public String name;
  public int deviceIndex;

  public PeerEntry(String name, int deviceIndex) {
    this.name = name;
    this.deviceIndex = deviceIndex;
  }
}
