import java.util.Vector;

/**
 * An open channel whose data is written when it closes. Every open channel is closed by
 * closeAll, which runs before the MIDlet ends.
 */
public abstract class ByteChannel {

    private static final Vector open = new Vector();

    protected ByteChannel() {
        open.addElement(this);
    }

    protected abstract void write();

    public final void close() {
        // Only a channel that is still open writes, so a second close does nothing.
        if (open.removeElement(this)) {
            write();
        }
    }

    public static void closeAll() {
        // Each close removes the first entry, so the loop ends.
        while (!open.isEmpty()) {
            ((ByteChannel) open.elementAt(0)).close();
        }
    }
}
