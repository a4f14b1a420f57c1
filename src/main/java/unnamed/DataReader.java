package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the binary resource "/<id>.bin" from the jar. The files are big-endian, as
 * DataOutputStream writes them.
 */
public final class DataReader {
    private final DataInputStream in;

    public DataReader(int id) throws IOException {
        InputStream stream = getClass().getResourceAsStream("/" + id + ".bin");
        if (stream == null) {
            throw new IOException("missing resource /" + id + ".bin");
        }
        in = new DataInputStream(stream);
    }

    /**
     * The next byte as 0..255: some callers use the value as a count without masking it.
     * Throws EOFException at the end of the data.
     */
    int read() throws IOException {
        return in.readUnsignedByte();
    }

    short readShort() throws IOException {
        return in.readShort();
    }

    void close() throws IOException {
        in.close();
    }
}
