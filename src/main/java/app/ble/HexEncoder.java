package app.ble;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public final class HexEncoder {
    public static final HexEncoder instance = new HexEncoder();

    /**
     * Returns null when the record holds no manufacturer specific structure. Otherwise each data
     * byte becomes two uppercase hex digits via byteToHex.
     */
    public final String getManufacturerHex(byte[] scanRecord) {
        Intrinsics.checkNotNullParameter((Object)scanRecord, (String)"scanRecord");
        Map<Integer, byte[]> adStructures = this.parseAdStructures(scanRecord);
        // 0xFF is the manufacturer specific data type
        byte[] manufacturerData = (byte[])adStructures.get(255);
        return manufacturerData != null ? ArraysKt.joinToString(manufacturerData, (CharSequence)"", "", "", -1, "...", HexEncoder::byteToHex) : null;
    }

    /**
     * If a type appears more than once, the later structure replaces the earlier one. Structures
     * keep the order they were first seen in.
     */
    public final Map<Integer, byte[]> parseAdStructures(byte[] scanRecord) {
        LinkedHashMap structures = new LinkedHashMap();
        int pos = 0;
        // each structure is a length byte, a type byte and (length - 1) data bytes
        while (pos < scanRecord.length) {
            int length;
            // A zero length byte ends parsing, as does a structure that would run past the record.
            if (((length = scanRecord[pos] & 0xFF) == 0 || pos + length >= scanRecord.length) || pos + 1 + length > scanRecord.length) break;
            int type = scanRecord[pos + 1] & 0xFF;
            // Data starts after the length and type bytes. Example: length 3 at pos 0 gives data
            // bytes 2 to 3.
            byte[] structureData = ArraysKt.copyOfRange((byte[])scanRecord, (int)(pos + 2), (int)(pos + 2 + (length - 1)));
            structures.put(type, structureData);
            pos += length + 1;
        }
        return structures;
    }

    /**
     * Formats a Byte with %X, so a negative byte becomes unsigned: -1 gives "FF".
     */
    public static final CharSequence byteToHex(byte it) {
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        Object[] objectArray = new Object[]{it};
        String string = String.format("%02X", Arrays.copyOf(objectArray, objectArray.length));
        Intrinsics.checkNotNullExpressionValue((String)string, (String)"format(...)");
        return string;
    }
}
