/**
 * A record held open for writing; closing it stores the data as record number id.
 */
public final class RecordChannel extends ByteChannel {

    private final int id;
    private final byte[] data;

    RecordChannel(int id, byte[] data) {
        this.id = id;
        this.data = data;
    }

    /**
     * This stores every byte of data under record id, however much of it was filled.
     */
    protected void write() {
        Platform.writeRecord(id, data, data.length);
    }
}
