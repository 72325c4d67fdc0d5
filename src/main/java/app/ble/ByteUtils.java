/*
 * Static helpers for unsigned bytes, hex text, joining and slicing arrays, and packing 16- and
 * 32-bit integers in either byte order. Every byte is masked with 255, so negative Java bytes read
 * as 0 to 255. The integer readers and writers take a littleEndian flag that decides whether index
 * i or the mirrored index carries the lowest eight bits.
 */
package app.ble;

import java.util.Arrays;

public abstract class ByteUtils {
    public static int toUnsigned(byte b) {
        // Example: (byte) 0xF0 is -16 in Java and comes back as 240.
        return b & 255;
    }

    public static String toHex(byte b) {
        return String.format("%02x", Integer.valueOf(b & 255));
    }

    /**
     * Emits two upper-case digits per byte, walking from the last byte when reverse is set: {0x0A,
     * 0xFF} gives "0AFF", or "FF0A" reversed.
     */
    public static String bytesToHex(byte[] bytes, boolean reverse) {
        if (bytes.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            if (!reverse) {
                sb.append(String.format("%02x", Integer.valueOf(bytes[i] & 255)));
            } else {
                sb.append(String.format("%02x", Integer.valueOf(bytes[(bytes.length - i) - 1] & 255)));
            }
        }
        return sb.toString().toUpperCase();
    }

    /**
     * A null rest is logged and first itself is returned, not a copy; null entries inside rest are
     * skipped both when sizing and when copying.
     */
    public static byte[] concat(byte[] first, byte[]... rest) {
        if (rest == null) {
            Logger.i(ByteUtils.class.getSimpleName(), "rest 为空");
            return first;
        }
        int length = first.length;
        for (byte[] part : rest) {
            if (part != null) {
                length += part.length;
            }
        }
        // Arrays.copyOf pads first with zeros up to the total length, and the parts then fill that
        // tail in order.
        byte[] result = Arrays.copyOf(first, length);
        int offset = first.length;
        for (byte[] part : rest) {
            if (part != null) {
                System.arraycopy(part, 0, result, offset, part.length);
                offset += part.length;
            }
        }
        return result;
    }

    /**
     * When the range runs past the end, the copy retries with only the bytes left after offset: a
     * 10-byte source, offset 8 and length 5 gives 2 bytes; an offset at or past the end rethrows.
     */
    public static byte[] copyRange(byte[] source, int offset, int length) {
        byte[] result = new byte[length];
        try {
            System.arraycopy(source, offset, result, 0, length);
            return result;
        } catch (ArrayIndexOutOfBoundsException e) {
            // retry with whatever is left after offset
            if (offset < source.length) {
                return copyRange(source, offset, source.length - offset);
            }
            throw e;
        }
    }

    /**
     * (position << 3) is position times 8, so {01, 00, 00, 00} reads as 1 little-endian and
     * 16777216 big-endian; the long keeps values up to 4294967295 positive.
     */
    public static long readUInt32(byte[] bytes, int offset, boolean littleEndian) {
        long value = 0;
        for (int i = 0; i < 4; i++) {
            int position = littleEndian ? i : 3 - i;
            value |= (bytes[offset + i] & 255L) << (position << 3);
        }
        return value;
    }

    /**
     * Only the low 32 bits of value are written: 1 in big-endian order gives {0, 0, 0, 1}.
     */
    public static byte[] writeUInt32(long value, boolean littleEndian) {
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            bytes[i] = (byte) ((value >> ((littleEndian ? i : 3 - i) << 3)) & 255);
        }
        return bytes;
    }

    /**
     * Example: {0x34, 0x12} read little-endian gives 0x1234, which is 4660.
     */
    public static int readUInt16(byte[] bytes, int offset, boolean littleEndian) {
        int value = 0;
        for (int i = 0; i < 2; i++) {
            value = (int) (((bytes[offset + i] & 255L) << ((littleEndian ? i : 1 - i) << 3)) | value);
        }
        return value;
    }

    /**
     * Only the low 16 bits of value are kept.
     */
    public static byte[] writeUInt16(int value, boolean littleEndian) {
        byte[] bytes = new byte[2];
        for (int i = 0; i < 2; i++) {
            bytes[i] = (byte) ((value >> ((littleEndian ? i : 1 - i) << 3)) & 255);
        }
        return bytes;
    }
}
