/*
 * Turns byte arrays into upper-case hex text split into two-character groups. formatHex gets the
 * hex string from ByteUtils.bytesToHex and passes it through insertSeparator$default, so the
 * separator is a single space. It then upper-cases the result in the default locale. Each $default
 * method fills in an argument whose bit is set in mask and then calls the real method.
 */
package app.ble;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.util.Locale;

public final class ByteFormatter {
    public static final ByteFormatter INSTANCE = new ByteFormatter();

    /**
     * Example: {0x01, 0xAB} gives "01 AB", and with reverse true it gives "AB 01".
     */
    public final String formatHex(byte[] payload, boolean reverse) {
        Intrinsics.checkNotNullParameter(payload, "payload");
        return insertSeparator$default(this, ByteUtils.bytesToHex(payload, reverse), null, 2, null).toUpperCase(Locale.getDefault());
    }

    /**
     * Bit 2 of mask marks reverse as skipped, so it falls back to false.
     */
    public static String formatHex$default(ByteFormatter formatter, byte[] payload, boolean reverse, int mask, Object handler) {
        if ((mask & 2) != 0) {
            reverse = false;
        }
        return formatter.formatHex(payload, reverse);
    }

    /**
     * Null text gives "" and empty text is returned as it is, both without any separator.
     */
    public final String insertSeparator(String text, String splitCharacter) {
        Intrinsics.checkNotNullParameter(splitCharacter, "splitCharacter");
        // The regex appends the separator after every two characters: "01AB" becomes "01 AB "
        // before substringBeforeLast.
        if (text != null && text.length() != 0) {
            String spaced = new Regex("(.{2})").replace(text, "$1" + splitCharacter);
            // Cutting at the last separator removes the one the regex added after the final pair;
            // if no separator is found, the third argument returns the spaced text unchanged.
            return StringsKt.substringBeforeLast(spaced, splitCharacter, spaced);
        }
        return text == null ? "" : text;
    }

    /**
     * Bit 2 of mask stands for splitCharacter, which then defaults to one space.
     */
    public static String insertSeparator$default(ByteFormatter formatter, String text, String splitCharacter, int mask, Object handler) {
        if ((mask & 2) != 0) {
            splitCharacter = " ";
        }
        return formatter.insertSeparator(text, splitCharacter);
    }
}
