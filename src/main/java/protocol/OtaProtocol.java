package protocol;

/**
 * A link that writes the upgrade's bytes to the device.
 */
public interface OtaProtocol {
    void handleData(byte[] data);
}
