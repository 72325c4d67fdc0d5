/*
 * Checks the byte helpers against fixed inputs: unsigned reads and writes in both byte orders, hex
 * text, edge cases of range copying and concatenation, a CRC32 value, spaced hex formatting,
 * lookup of manufacturer data in an advertising record, and chunked file reads.
 */
package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ByteToolsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void byteUtilsReadAndWriteInBothByteOrders() {
        byte[] bytes = {1, 2, 3, 4};
        // With littleEndian true, bytes 01 02 03 04 read as 0x04030201; with false they read as
        // 0x01020304.
        assertEquals(0x04030201L, ByteUtils.readUInt32(bytes, 0, true));
        assertEquals(0x01020304L, ByteUtils.readUInt32(bytes, 0, false));
        // Four 0xFF bytes give 4294967295, so the value is unsigned and comes back in a long with
        // no sign extension.
        assertEquals(4294967295L, ByteUtils.readUInt32(new byte[]{-1, -1, -1, -1}, 0, false));
        assertEquals(0x0403, ByteUtils.readUInt16(bytes, 2, true));
        assertEquals(0xFFFE, ByteUtils.readUInt16(new byte[]{-1, -2}, 0, false));
        assertArrayEquals(new byte[]{0x12, 0x34}, ByteUtils.writeUInt16(0x1234, false));
        assertArrayEquals(new byte[]{0x34, 0x12}, ByteUtils.writeUInt16(0x1234, true));
        assertArrayEquals(new byte[]{4, 3, 2, 1}, ByteUtils.writeUInt32(0x01020304L, true));
        // toHex gives lower case while bytesToHex gives upper case, and its flag reverses the byte
        // order of the text.
        assertEquals("f0", ByteUtils.toHex((byte) 0xF0));
        assertEquals("01AB", ByteUtils.bytesToHex(new byte[]{1, (byte) 0xAB}, false));
        assertEquals("AB01", ByteUtils.bytesToHex(new byte[]{1, (byte) 0xAB}, true));
    }

    @Test
    public void copyRangeAndConcatEdges() {
        byte[] bytes = {1, 2, 3};
        // An end past the array is clamped, so copying 1 to 5 from three bytes gives two bytes,
        // while a start past the end throws.
        assertArrayEquals(new byte[]{2, 3}, ByteUtils.copyRange(bytes, 1, 5));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> ByteUtils.copyRange(bytes, 3, 1));
        // Null parts are skipped, and concat with a null rest hands back the same first array, not
        // a copy.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, ByteUtils.concat(new byte[]{1}, null, new byte[]{2, 3}, new byte[]{4}));
        assertSame(bytes, ByteUtils.concat(bytes, (byte[][]) null));
        // CRC32 of "123456789" written big-endian is CB F4 39 26.
        assertArrayEquals(new byte[]{(byte) 0xCB, (byte) 0xF4, 0x39, 0x26},
                ChecksumUtils.checksum("123456789".getBytes(), false));
    }

    @Test
    public void byteFormatterSpacesTheHexPairs() {
        assertEquals("01 AB 0C", ByteFormatter.INSTANCE.formatHex(new byte[]{1, (byte) 0xAB, 0x0C}, false));
        assertEquals("0C AB 01", ByteFormatter.INSTANCE.formatHex(new byte[]{1, (byte) 0xAB, 0x0C}, true));
        // A null array formats as the empty string.
        assertEquals("", ByteFormatter.INSTANCE.insertSeparator(null, " "));
    }

    @Test
    public void hexEncoderReadsManufacturerData() {
        // The record is length-prefixed: 2 | 01 06, then 4 | FF 4C 00 0A, then a 0 length that
        // ends it. The FF entry's data gives "4C000A".
        byte[] record = {2, 1, 6, 4, (byte) 0xFF, 0x4C, 0x00, 0x0A, 0};
        assertEquals("4C000A", HexEncoder.instance.getManufacturerHex(record));
        // A record with no FF entry gives null.
        assertNull(HexEncoder.instance.getManufacturerHex(new byte[]{2, 1, 6, 0}));
        // This FF entry claims nine bytes but only two follow, and the result is null.
        assertNull(HexEncoder.instance.getManufacturerHex(new byte[]{2, 1, 6, 9, (byte) 0xFF, 1}));
    }

    @Test
    public void fileChunkReaderReadsAChunkAndZeroFillsPastTheEnd() throws Exception {
        byte[] content = new byte[1500];
        // A fixed seed keeps the file's contents the same on every run.
        new Random(3).nextBytes(content);
        File file = folder.newFile();
        Files.write(file.toPath(), content);
        assertArrayEquals(Arrays.copyOfRange(content, 1000, 1200), FileChunkReader.readFileChunk(file.getPath(), 1000, 200));
        // Asking for 2048 bytes from a 1500-byte file is expected to give the content followed by
        // 548 zero bytes, which is what Arrays.copyOf pads with.
        assertArrayEquals(Arrays.copyOf(content, 2048), FileChunkReader.readFileChunk(file.getPath(), 0, 2048));
        // An offset of 5000, past the end, is expected to give the file's first ten bytes.
        assertArrayEquals(Arrays.copyOf(content, 10), FileChunkReader.readFileChunk(file.getPath(), 5000, 10));
        assertNull(FileChunkReader.readFileChunk(file.getPath(), 0, -1));
    }
}
