package unnamed;

public final class ItemList {
    private PeerEntry[] items = new PeerEntry[7];
    private int size = 0;

    /**
     * Capacity is fixed at seven entries; once full, further adds are silently ignored.
     */
    public final void add(String name, int id) {
        if (size < items.length) {
            if (items[size] == null) {
                items[size] = new PeerEntry(name, id);
            } else {
                items[size].name = name;
                items[size].id = id;
            }
            size++;
        }
    }

    /**
     * Removes only the first entry with this id and returns its former position, or -1
     * if none matches.
     */
    public final int removeById(int id) {
        for (int i = 0; i < size; i++) {
            if (items[i].id == id) {
                items[i] = null;
                // Runs before size is decremented, so the shift reaches the old last entry.
                closeGap(i);
                // the last slot still refers to the entry that was shifted down
                items[size - 1] = null;
                size--;
                return i;
            }
        }
        return -1;
    }

    public final PeerEntry get(int index) {
        if (index >= 0 && index < size) {
            return items[index];
        }
        return null;
    }

    public final void clear() {
        for (int i = 0; i < size; i++) {
            items[i] = null;
        }
        size = 0;
    }

    // shifts the entries after index i one slot down
    private void closeGap(int i) {
        int n = i;
        while (n < size - 1) {
            items[n] = items[n+1];
            n++;
        }
    }
}
