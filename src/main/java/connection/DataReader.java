package connection;

/**
 * Receives each response that arrives from the device.
 */
public interface DataReader {
    void read(byte[] response);
}
