import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads big-endian values from a resource. A read past the end or a failed read gives 0, so a
 * loader never stops half way with an exception.
 */
public final class DataReader {

    private final DataInputStream in;

    DataReader(DataInputStream in) {
        this.in = in;
    }

    public byte readByte() {
        try {
            return in.readByte();
        } catch (IOException e) {
            return 0;
        }
    }

    public short readShort() {
        try {
            return in.readShort();
        } catch (IOException e) {
            return 0;
        }
    }

    public int readInt() {
        try {
            return in.readInt();
        } catch (IOException e) {
            return 0;
        }
    }

    public String readUTF() {
        try {
            return in.readUTF();
        } catch (IOException e) {
            // A failed string read gives the empty string, as the number reads give 0.
            return "";
        }
    }

    public void readFully(byte[] data) {
        try {
            // On failure, data keeps what was read before it, and the loader is not told of the
            // short read.
            in.readFully(data);
        } catch (IOException e) {
        }
    }

    /**
     * Skips one short value.
     */
    public void skip() {
        // Reads and drops two bytes.
        readShort();
    }

    public void close() {
        try {
            in.close();
        } catch (IOException e) {
        }
    }
}
