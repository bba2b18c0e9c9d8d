/**
 * A box in the world that holds one drop. contents[0] is the drop's index into Item.dropItems,
 * -1 once the box is opened.
 */
public final class DropBox {
    /**
     * Boxes start closed. A new game sets this from Item.dropItems.
     */
    public boolean opened = false;
    public short[] contents;

    public DropBox(final int dropIndex) {
        this.contents = new short[]{(short)dropIndex};
    }
}
