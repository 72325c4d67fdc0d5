/*
 * Pulls the manufacturer-specific bytes out of a BLE advertising scan record and renders them as
 * hex. parseAdStructures splits the record into a map from AD type to data bytes.
 * getManufacturerHex looks up type 0xFF and joins its bytes through byteToHex with no separator.
 */
package app.ble;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.Map;

public final class HexEncoder {
    public static final HexEncoder instance = new HexEncoder();

    public final String getManufacturerHex(byte[] scanRecord) {
        Intrinsics.checkNotNullParameter(scanRecord, "scanRecord");
        Map<Integer, byte[]> adStructures = this.parseAdStructures(scanRecord);
        // 0xFF is the manufacturer specific data type
        byte[] manufacturerData = adStructures.get(255);
        // Returns null when the record has no 0xFF structure; limit -1 means the hex is never
        // truncated.
        return manufacturerData != null ? ArraysKt.joinToString(manufacturerData, "", "", "", -1, "...", HexEncoder::byteToHex) : null;
    }

    public final Map<Integer, byte[]> parseAdStructures(byte[] scanRecord) {
        LinkedHashMap structures = new LinkedHashMap();
        int pos = 0;
        // each structure is a length byte, a type byte and (length - 1) data bytes
        while (pos < scanRecord.length) {
            int length;
            // Stops at a zero length byte or at a structure that would run past the array;
            // example: {02, 01, 06, ...} gives length 2, type 1, data {06}, and pos moves to 3.
            if (((length = scanRecord[pos] & 0xFF) == 0 || pos + length >= scanRecord.length) || pos + 1 + length > scanRecord.length) break;
            int type = scanRecord[pos + 1] & 0xFF;
            byte[] structureData = ArraysKt.copyOfRange(scanRecord, pos + 2, pos + 2 + (length - 1));
            // A type that appears again replaces the earlier data, while the map keeps the order
            // in which each type was first seen.
            structures.put(type, structureData);
            pos += length + 1;
        }
        return structures;
    }

    public static final CharSequence byteToHex(byte it) {
        // Formatter treats a negative Byte as unsigned for %X, so -1 gives "FF".
        String string = String.format("%02X", it);
        Intrinsics.checkNotNullExpressionValue(string, "format(...)");
        return string;
    }
}
