/*
 * Formats a 16-bit value as four uppercase hex digits.
 */
package com.quamevan.hhc.utils;

public class HexDump {

    // 0x1a86 -> "1A86"
    public static String toHexString(short value) {
        // The mask stops sign extension: (short) -1 gives FFFF.
        return String.format("%04X", value & 0xFFFF);
    }
}
