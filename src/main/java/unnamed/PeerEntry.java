package unnamed;

/**
 * A member's nickname and the id that whispers to them are sent to.
 */
public final class PeerEntry {
  public String name;
  public int id;

  public PeerEntry(String name, int id) {
    this.name = name;
    this.id = id;
  }
}
