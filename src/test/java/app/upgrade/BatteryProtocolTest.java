/*
 * Each test builds a frame from the client, forms the device's answer with reply() and checks what
 * the client or manager makes of it: 300 when accepted, 200 on a sequence mismatch, -300 on a
 * malformed reply, and null when block data is cut short. The send caches and the MTU live in
 * static or object state, so they are reset after each test.
 */
package app.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.ble.ByteUtils;
import ble.BleManager;
import device.upgrade.UpgradeManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Frames that BatteryProtocol builds, answered as the device does, and the parsers' outcomes.
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryProtocolTest {
    /**
     * The path is never read here, since the tests only build and parse frames.
     */
    private final UpgradeManager manager = new UpgradeManager("unused");
    private final BatteryProtocol client = manager.getClient();

    @After
    public void clearCaches() {
        // The caches sit in BatteryProtocol's companion and the MTU in the BleManager object;
        // without the reset, later tests would see this test's frames and piece size.
        client.clearAll();
        BleManager.INSTANCE.setMtu(23);
    }

    /**
     * The device's reply to frame: C0, its command, the length, result 0, the frame's sequence
     * number, then data.
     */
    private static byte[] reply(byte[] frame, int... values) {
        // For a confirm frame with sequence s, reply(frame, 1) gives C0, the frame's command, 00
        // 03, 00, s, 01, since the length counts the result byte and the sequence byte as well as
        // the data.
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        return ByteUtils.concat(new byte[]{frame[0], frame[1]}, ByteUtils.writeUInt16(data.length + 2, false),
                new byte[]{0, frame[4]}, data);
    }

    @Test
    public void enterUpgradeReplyGivesTheFirstBlock() {
        byte[] frame = client.buildEnterUpgradeFrame();
        // The length field 00 01 covers only the sequence byte, 1.
        assertArrayEquals(new byte[]{(byte) 0xC0, (byte) 0xE3, 0, 1, 1}, frame);
        // concatPayload wraps the frame between the prefix 70 07 6E and the trailing byte 0x33.
        assertArrayEquals(new byte[]{0x70, 0x07, 0x6E, (byte) 0xC0, (byte) 0xE3, 0, 1, 1, 0x33}, client.concatPayload(frame));

        // After the result and sequence bytes, the data splits as 0 | 00 00 01 00 | 01 00 | 09,
        // which fill parsed[1] through parsed[4].
        Object[] parsed = manager.parseUpgradeResponse(reply(frame, 0, 0, 0, 1, 0, 1, 0, 9));
        assertEquals(300, parsed[0]);
        assertEquals(0, parsed[1]);
        assertArrayEquals(new byte[]{0, 0, 1, 0}, (byte[]) parsed[2]);
        assertArrayEquals(new byte[]{1, 0}, (byte[]) parsed[3]);
        assertEquals((byte) 9, parsed[4]);
    }

    @Test
    public void repliesWithWrongSequencePrefixOrLengthAreRefused() {
        byte[] frame = client.buildConfirmFrame();
        byte[] wrongSequence = reply(frame, 0);
        // Bumping byte 5, the echoed sequence number, gives 200 rather than -300.
        wrongSequence[5]++;
        assertEquals(200, client.parseConfirmResponse(wrongSequence));
        byte[] wrongPrefix = reply(frame, 0);
        // A command byte of E7 in place of the confirm command is refused with -300.
        wrongPrefix[1] = (byte) 0xE7;
        assertEquals(-300, client.parseConfirmResponse(wrongPrefix));
        // The length says 3, but only two bytes follow it.
        assertEquals(-300, client.parseConfirmResponse(new byte[]{(byte) 0xC0, (byte) 0xE6, 0, 3, 0, frame[4]}));
        // A data byte of 1 still parses as 300 here, while the manager turns the same reply into
        // the message text in its third slot.
        assertEquals(300, client.parseConfirmResponse(reply(frame, 1)));
        assertEquals("升级数据校验出错", manager.parseConfirmResponse(reply(client.buildConfirmFrame(), 1))[2]);

        // a status other than 0 (still syncing) and a tag other than 0 in a device information reply
        assertEquals(-300, client.parseSyncStateResponse(reply(client.buildSyncStateFrame(), 1)));
        // A device information reply whose first byte after the length is 1 rather than 0 gives
        // -300, and so does one cut off inside its length field.
        assertEquals(-300, client.parseTlvResponse(new byte[]{(byte) 0xC0, (byte) 0xE0, 0, 2, 1, client.buildDeviceInfoFrame()[4]}));
        assertEquals(-300, client.parseTlvResponse(new byte[]{(byte) 0xC0, (byte) 0xE0, 0}));

        // replies cut short before the block's place or the first block
        assertNull(manager.parseDataResponse(reply(client.buildDataFrame(new byte[]{0, 5}, new byte[]{1, 2, 3, 4}), 0, 0, 0)));
        assertNull(manager.parseUpgradeResponse(reply(client.buildEnterUpgradeFrame(), 0, 0, 0)));
    }

    @Test
    public void blockReplyGivesTheNextBlockOrTheEnd() {
        byte[] frame = client.buildDataFrame(new byte[]{0, 5}, new byte[]{1, 2, 3, 4});
        assertArrayEquals(new byte[]{(byte) 0xC0, (byte) 0xE4, 0, 5, 1, 1, 2, 3, 4}, frame);
        // The data 0 | 00 00 02 00 | 00 08 | 00 14 sets the next block's place to 00 00 02 00 and
        // the delay to 20.
        Object[] parsed = manager.parseDataResponse(reply(frame, 0, 0, 0, 2, 0, 0, 8, 0, 20));
        assertEquals(300, parsed[0]);
        assertEquals(0, parsed[1]);
        assertArrayEquals(new byte[]{0, 0, 2, 0}, client.getNextAddress());
        assertEquals(20, manager.buildNextDataFrame().getSecond());

        frame = client.buildDataFrame(new byte[]{0, 5}, new byte[]{1, 2, 3, 4});
        // A next length of 00 00 means no block is left, so buildNextDataFrame has no frame but
        // still carries the delay of 30.
        manager.parseDataResponse(reply(frame, 0, 0, 0, 0, 0, 0, 0, 0, 30));
        assertNull(manager.buildNextDataFrame().getFirst());
        assertEquals(30, manager.buildNextDataFrame().getSecond());
    }

    @Test
    public void splitUpdateFramesCutsAtThePacketSize() {
        // At the default MTU of 23 a piece is 23 - 3 = 20 bytes, so the 67-byte wrapped frame
        // splits into pieces of 20, 20, 20 and 7.
        byte[] update = new byte[50];
        List<byte[]> pieces = client.splitUpdateFrames(update);
        assertEquals(4, pieces.size());
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] piece : pieces) {
            assertEquals(Math.min(20, 67 - joined.size()), piece.length);
            joined.writeBytes(piece);
        }
        byte[] frame = joined.toByteArray();
        assertArrayEquals(new byte[]{0x70, 0x07, 0x6E, (byte) 0xC0, (byte) 0xE4, 0, 59}, ByteUtils.copyRange(frame, 0, 7));
        assertEquals(0x33, frame[frame.length - 1]);
        // The frame is cached by byte 7, the first byte after the prefix, command and length.
        assertArrayEquals(frame, BatteryProtocol.Companion.getSentCache().get(frame[7]));

        BleManager.INSTANCE.setMtu(600);
        // With an MTU of 600 a piece would be 597 bytes, which is over 550, so pieces are cut at
        // 550.
        assertEquals(550, client.splitUpdateFrames(new byte[1000]).get(0).length);
    }
}
