package app.ble;

import java.util.zip.CRC32;

public abstract class ChecksumUtils {
    /**
     * CRC32 of data as 4 bytes, in the byte order given.
     */
    public static byte[] checksum(byte[] data, boolean littleEndian) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return ByteUtils.writeUInt32(crc.getValue(), littleEndian);
    }
}
