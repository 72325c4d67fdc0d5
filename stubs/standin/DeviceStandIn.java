package standin;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.ble.ByteUtils;
import app.ble.ChecksumUtils;
import ble.BleManager;
import connection.DataReader;
import connection.DeviceContext;
import connection.HandlerHolder;
import protocol.OtaProtocol;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * STAND-IN, not the real thing: the earbuds (or a single battery device) and their Bluetooth
 * link, which can't be had here. It takes the bytes the upgrade writes, reassembles the wrapped
 * frames, checks their sequence numbers, lengths and block CRCs, and answers each one on the main
 * looper, as Bluetooth notifications arrive, with a reply computed from what it received and its
 * own state. Its settings are system properties:
 * device.pair (true: a pair of earbuds, false: a single device), device.sync (true: the pair is
 * upgraded in sync), device.battery (percent), and the faults device.ignoreOnce (a command in hex
 * whose first frame is ignored once), device.silentAfter (stop answering after N frames),
 * device.dropAfter (lose the link after N frames) and device.noReturn (true: the link does not
 * come back after the switch of ears).
 */
public final class DeviceStandIn implements DeviceContext, OtaProtocol, HandlerHolder {
    private static final byte[] WRAP_HEAD = {0x70, 0x07, 0x6E};
    private static final byte WRAP_TAIL = 0x33;
    private static final int BLOCK = 256;
    private static final int BLOCK_DELAY_MS = 20;
    private static final long REPLY_DELAY_MS = 10;
    private static final long RETURN_DELAY_MS = 3000;
    private static final long SYNC_DELAY_MS = 3000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final boolean pair = Boolean.getBoolean("device.pair");
    private final boolean sync = Boolean.getBoolean("device.sync");
    private final int battery = Integer.getInteger("device.battery", 80);
    private final int ignoreOnce = Integer.parseInt(System.getProperty("device.ignoreOnce", "-1"), 16);
    private final int silentAfter = Integer.getInteger("device.silentAfter", Integer.MAX_VALUE);
    private final int dropAfter = Integer.getInteger("device.dropAfter", Integer.MAX_VALUE);
    private final boolean noReturn = Boolean.getBoolean("device.noReturn");

    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private DataReader reader;
    private boolean linkUp = true;
    private boolean left = true;
    private boolean ignored;
    private boolean switchAsked;
    private int frames;
    private byte lastSeq;
    private long syncedAt = Long.MAX_VALUE;
    private int imageLength;
    private boolean[] arrived = new boolean[0];
    private boolean blockFault;
    private int nextAddress;
    private int nextLength;

    private DeviceStandIn() {
    }

    /**
     * Connects to the device: the link is up, with a large MTU.
     */
    public static DeviceStandIn connect() {
        BleManager.INSTANCE.setStatus(2);
        BleManager.INSTANCE.setMtu(247);
        return new DeviceStandIn();
    }

    @Override
    public void setReader(DataReader reader) {
        this.reader = reader;
    }

    @Override
    public synchronized void handleData(byte[] data) {
        if (!linkUp) {
            return;
        }
        pending.write(data, 0, data.length);
        // a write acknowledgement for each piece
        Handler handler = HandlerHolder.Companion.getHandler();
        if (handler != null) {
            handler.sendEmptyMessage(1);
        }
        byte[] frame;
        while ((frame = nextFrame()) != null) {
            receive(frame);
        }
    }

    @Override
    public synchronized void disconnect() {
        linkUp = false;
        BleManager.INSTANCE.setStatus(-1);
        if (pair && switchAsked && !noReturn) {
            // the other ear takes the link a few seconds later
            main.postDelayed(() -> {
                synchronized (this) {
                    switchAsked = false;
                    left = !left;
                    pending.reset();
                    linkUp = true;
                    BleManager.INSTANCE.setStatus(2);
                }
            }, RETURN_DELAY_MS);
        }
    }

    /**
     * The next whole frame (C0, command, length, sequence number, data) without its wrapper, or
     * null until one has arrived. Bytes that belong to no frame are dropped.
     */
    private byte[] nextFrame() {
        byte[] bytes = pending.toByteArray();
        int start = 0;
        while (start + 3 <= bytes.length && !Arrays.equals(Arrays.copyOfRange(bytes, start, start + 3), WRAP_HEAD)) {
            start++;
        }
        if (start + 7 > bytes.length) {
            keep(bytes, start);
            return null;
        }
        int end = start + 3 + 4 + ByteUtils.readUInt16(bytes, start + 5, false);
        if (end >= bytes.length) {
            keep(bytes, start);
            return null;
        }
        if (bytes[end] != WRAP_TAIL || bytes[start + 3] != (byte) 0xC0) {
            keep(bytes, start + 1);
            return nextFrame();
        }
        keep(bytes, end + 1);
        return Arrays.copyOfRange(bytes, start + 3, end);
    }

    private void keep(byte[] bytes, int from) {
        pending.reset();
        pending.write(bytes, from, bytes.length - from);
    }

    private void receive(byte[] frame) {
        if (frame.length < 5) {
            return;
        }
        int command = frame[1] & 0xFF;
        byte seq = frame[4];
        byte[] data = Arrays.copyOfRange(frame, 5, frame.length);
        // the next number, the last one again (a re-send) or 1 (the count starts anew)
        if (seq != (byte) (lastSeq + 1) && seq != lastSeq && seq != 1) {
            return;
        }
        if (command == ignoreOnce && !ignored) {
            ignored = true;
            return;
        }
        lastSeq = seq;
        frames++;
        if (frames > dropAfter) {
            linkUp = false;
            BleManager.INSTANCE.setStatus(-1);
            return;
        }
        if (frames > silentAfter) {
            return;
        }
        byte[] reply = reply(command, data);
        if (reply != null) {
            byte[] head = {(byte) 0xC0, (byte) command};
            byte[] answer = ByteUtils.concat(WRAP_HEAD, head, ByteUtils.writeUInt16(reply.length + 2, false),
                    new byte[]{0, seq}, reply, new byte[]{WRAP_TAIL});
            main.postDelayed(() -> {
                if (reader != null && linkUp) {
                    reader.read(answer);
                }
            }, REPLY_DELAY_MS);
        }
    }

    /**
     * The reply's data after its result byte and sequence number, or null for no reply.
     */
    private byte[] reply(int command, byte[] data) {
        switch (command) {
            case 0xE0:
                byte[] versions = pair ? new byte[]{5, 0, 1, 2, 1, 2} : new byte[]{3, 0, 1, 2};
                return ByteUtils.concat(versions, new byte[]{3, 2, (byte) battery, (byte) battery,
                        2, 3, (byte) (sync ? 1 : 0), 2, 4, (byte) (left ? 1 : 0), 2, 5, (byte) (pair ? 1 : 0)});
            case 0xE1:
                return new byte[]{0, 0, 0, 0, 0, 4};
            case 0xE2:
                imageLength = (int) ByteUtils.readUInt32(data, 0, false);
                return new byte[]{(byte) (imageLength >= 8 && imageLength <= 0x1000000 ? 3 : 2)};
            case 0xE3:
                arrived = new boolean[imageLength];
                blockFault = false;
                nextAddress = 0;
                nextLength = Math.min(BLOCK, imageLength);
                return ByteUtils.concat(new byte[]{0}, ByteUtils.writeUInt32(nextAddress, false),
                        ByteUtils.writeUInt16(nextLength, false), new byte[]{1});
            case 0xE4:
                return block(data);
            case 0xE6:
                syncedAt = SystemClock.uptimeMillis() + SYNC_DELAY_MS;
                boolean whole = !blockFault;
                for (boolean got : arrived) {
                    whole &= got;
                }
                return new byte[]{(byte) (whole ? 0 : 1)};
            case 0xE7:
                switchAsked = pair;
                return new byte[]{(byte) (pair ? 0 : 1)};
            case 0xE8:
                return new byte[]{(byte) (SystemClock.uptimeMillis() >= syncedAt ? 0 : 1)};
            case 0x03:
                return new byte[0];
            default:
                return null;
        }
    }

    /**
     * Takes one block of the image, checks its place, length and CRC, and asks for the next one.
     */
    private byte[] block(byte[] data) {
        int offset = pair ? 4 : 0;
        int length = data.length - offset - 4;
        if (length != nextLength || (pair && ByteUtils.readUInt32(data, 0, false) != nextAddress)) {
            blockFault = true;
            return new byte[]{7};
        }
        byte[] block = Arrays.copyOfRange(data, offset, offset + length);
        if (!Arrays.equals(ChecksumUtils.checksum(block, false), Arrays.copyOfRange(data, offset + length, data.length))) {
            blockFault = true;
            return new byte[]{5};
        }
        Arrays.fill(arrived, nextAddress, nextAddress + length, true);
        nextAddress += length;
        nextLength = Math.min(BLOCK, imageLength - nextAddress);
        if (nextLength == 0) {
            nextAddress = 0;
        }
        return ByteUtils.concat(new byte[]{0}, ByteUtils.writeUInt32(nextAddress, false),
                ByteUtils.writeUInt16(nextLength, false), ByteUtils.writeUInt16(BLOCK_DELAY_MS, false));
    }
}
