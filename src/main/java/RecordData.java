import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Reads a saved record, or collects the bytes of a record to save. Reading past the end gives 0,
 * so a record saved by an older build leaves the missing values at 0.
 */
public final class RecordData {

    private DataInputStream in;
    private ByteArrayOutputStream bytes;
    private DataOutputStream out;

    /**
     * A reading record: out stays null, so its write methods throw NullPointerException.
     */
    RecordData(byte[] record) {
        in = new DataInputStream(new ByteArrayInputStream(record));
    }

    RecordData() {
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
    }

    public byte readByte() {
        try {
            return in.readByte();
        } catch (IOException e) {
            // Reading past the end throws EOFException, which is caught here and turned into 0.
            return 0;
        }
    }

    public void readBytes(byte[] data, int offset, int length) {
        // Bytes are read one at a time, so a short record fills the rest of the range with 0.
        for (int index = offset; index < offset + length; index++) {
            data[index] = readByte();
        }
    }

    public int readInt() {
        try {
            // If only 1 to 3 bytes are left, they are used up and the result is still 0.
            return in.readInt();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Only the low 8 bits are kept: 300 is stored as 44.
     */
    public void writeByte(int value) {
        try {
            out.writeByte(value);
        } catch (IOException e) {
        }
    }

    public void writeBytes(byte[] data, int offset, int length) {
        try {
            out.write(data, offset, length);
        } catch (IOException e) {
        }
    }

    public void writeInt(int value) {
        try {
            out.writeInt(value);
        } catch (IOException e) {
        }
    }

    /**
     * Only valid on a record made with the no-argument constructor.
     */
    byte[] toByteArray() {
        return bytes.toByteArray();
    }
}
