package unnamed;

public final class ArraySlots {
    public final Object[] values;
    public final Slot[] handlers;

    /**
     * Both arrays have length n and start full of nulls. The owner is not stored.
     */
    public ArraySlots(int n, SlotOwner owner) {
        this.values = new Object[n];
        this.handlers = new Slot[n];
    }
}
