/*
 * Unwraps a marked response frame and pulls up to two 16-bit values out of its length-prefixed
 * segments, returning them as decimal strings. parseMessage strips the frame markers with
 * unwrapPayload and then calls parseResponse, which walks the payload with readSegment and hands
 * each segment to decodeValues. Parsing state lives in the static pos cursor and the static
 * results array, which every call resets and then fills, so each caller gets back the same shared
 * array.
 */
package device.upgrade;

import kotlin.collections.ArraysKt;

import app.ble.ByteUtils;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

public final class ResponseParser {
    public static final ResponseParser INSTANCE = new ResponseParser();
    /**
     * Shared output slots, cleared on every parseResponse call; a slot stays null when no matching
     * segment fills it.
     */
    public static final String[] results = new String[]{null, null};
    /**
     * Read cursor into the current payload, advanced by parseResponse and readSegment as bytes are
     * consumed.
     */
    public static int pos;

    /**
     * Returns null on a short buffer, a bad length, a nonzero first payload byte, or any segment
     * of one byte or fewer. If the payload is only the two header bytes, no segment is read and
     * both results come back null.
     */
    public final String[] parseResponse(byte[] data) {
        // Bytes 2..4 hold the payload length, the payload follows from byte 4
        if (data.length < 4) {
            return null;
        }
        int length = ByteUtils.readUInt16(ArraysKt.copyOfRange(data, 2, 4), 0, false);
        // The length must cover at least the two header bytes and fit in what follows the 4-byte
        // prefix; the all-zero fallback from unwrapPayload reads as 0 and fails here.
        if (length < 2 || length > data.length - 4) {
            return null;
        }
        byte[] payload = ArraysKt.copyOfRange(data, 4, length + 4);
        pos = 0;
        Arrays.fill(results, null);
        if (ArraysKt.copyOfRange(payload, 0, 1)[0] != 0) {
            return null;
        }
        int start = pos;
        int next = start + 1;
        byte header = ArraysKt.copyOfRange(payload, next, next + 1)[0];
        pos = next + 1;
        // The loop bound is the payload size, so segments must end exactly at the payload end; a
        // truncated one makes readSegment return an empty array, which ends parsing with null.
        while (pos < length) {
            byte[] segment = readSegment(payload);
            if (segment.length <= 1) {
                return null;
            }
            decodeValues(segment);
        }
        return results;
    }

    public final String[] parseMessage(byte[] response) {
        Intrinsics.checkNotNullParameter(response, "response");
        return parseResponse(unwrapPayload(response));
    }

    // Reads a length-prefixed segment starting at the current position
    public final byte[] readSegment(byte[] data) {
        int start = pos;
        if (start < 0 || start >= data.length) {
            return new byte[0];
        }
        byte segmentLength = ArraysKt.copyOfRange(data, start, start + 1)[0];
        int next = pos + 1;
        // The prefix is a signed byte, so prefixes above 127 read as negative and are rejected
        // along with any that run past the buffer.
        if (segmentLength < 0 || segmentLength > data.length - next) {
            return new byte[0];
        }
        pos = next;
        byte[] segment = ArraysKt.copyOfRange(data, next, next + segmentLength);
        pos += segmentLength;
        return segment;
    }

    /**
     * Only type-0 segments are used: 3 bytes (type plus one value) set results[0], and 5 bytes set
     * results[0] and results[1]. Other sizes or types leave results unchanged.
     */
    public final String[] decodeValues(byte[] segment) {
        byte type = ArraysKt.copyOfRange(segment, 0, 1)[0];
        if (type == 0) {
            if (segment.length == 3) {
                results[0] = String.valueOf(ByteUtils.readUInt16(ArraysKt.copyOfRange(segment, 1, 3), 0, false));
            } else if (segment.length == 5) {
                String[] values = results;
                values[0] = String.valueOf(ByteUtils.readUInt16(ArraysKt.copyOfRange(segment, 1, 3), 0, false));
                values[1] = String.valueOf(ByteUtils.readUInt16(ArraysKt.copyOfRange(segment, 3, 5), 0, false));
            }
        }
        return results;
    }

    // A frame starts with 0x70 0x07 0x6E and ends with 0x33
    public final byte[] unwrapPayload(byte[] frame) {
        // Frames shorter than 4 bytes or with wrong markers yield four zero bytes rather than
        // null.
        if (frame.length < 4 || !Arrays.equals(ArraysKt.copyOfRange(frame, 0, 3), new byte[]{112, 7, 110}) || !Arrays.equals(ArraysKt.copyOfRange(frame, frame.length - 1, frame.length), new byte[]{51})) {
            return new byte[]{0, 0, 0, 0};
        }
        return ArraysKt.copyOfRange(frame, 3, frame.length - 1);
    }
}
