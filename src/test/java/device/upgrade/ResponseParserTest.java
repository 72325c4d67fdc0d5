/*
 * Checks parseMessage on a wrapped device information reply (prefix 70 07 6E, C0 E0, length 12,
 * trailing 0x33), where it expects the versions "258", which is 0x0102, and "3". A nonzero byte
 * after the length gives null, and so does an unwrapped, short reply.
 */
package device.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ResponseParserTest {
    @Test
    public void parseMessageReadsTheVersionsOfADeviceInformationReply() {
        byte[] reply = {0x70, 0x07, 0x6E, (byte) 0xC0, (byte) 0xE0, 0, 12, 0, 1, 5, 0, 1, 2, 0, 3, 3, 2, 80, 80, 0x33};
        assertArrayEquals(new String[]{"258", "3"}, ResponseParser.INSTANCE.parseMessage(reply));
        reply[7] = 1;
        assertNull(ResponseParser.INSTANCE.parseMessage(reply));
        assertNull(ResponseParser.INSTANCE.parseMessage(new byte[]{(byte) 0xC0, (byte) 0xE0, 0, 2, 0, 1}));
    }
}
