package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the binary resource "/<id>.bin" from the jar. The files are big-endian, as
 * DataOutputStream writes them.
 */
public final class DataReader {
    private final DataInputStream in;

    /**
     * id names the resource: callers pass 50 + n for menu screens, 70 + n for levels and 100 + n
     * for sprite sheets.
     */
    public DataReader(int id) {
        in = new DataInputStream(getClass().getResourceAsStream("/" + id + ".bin"));
    }

    /**
     * The next byte as 0..255: some callers use the value as a count without masking it.
     * Throws EOFException at the end of the data.
     */
    int read() throws IOException {
        return in.readUnsignedByte();
    }

    /**
     * Two bytes, high byte first, as a signed value from -32768 to 32767.
     */
    short readShort() throws IOException {
        return in.readShort();
    }

    void close() throws IOException {
        in.close();
    }
}
