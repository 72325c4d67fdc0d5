package connection;

/**
 * The link to the device that an upgrade runs over.
 */
public interface DeviceContext {
    void disconnect();
}
