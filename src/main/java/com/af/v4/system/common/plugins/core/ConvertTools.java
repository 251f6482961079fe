/*
 * Wraps the JDK HexFormat and Base64 codecs as static conversions; EncodeTypeEnum builds its four
 * encodings from them.
 */
package com.af.v4.system.common.plugins.core;

import java.util.Base64;
import java.util.HexFormat;

/**
 * 数据转换工具
 */
public class ConvertTools {

    public static byte[] hexStrToByte(String hexStr) {
        // parseHex throws IllegalArgumentException on an odd length or a non-hex character, e.g.
        // "0a1".
        return HexFormat.of().parseHex(hexStr);
    }

    public static String byteToHexStr(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    public static byte[] base64Decode(byte[] bytes) {
        return Base64.getDecoder().decode(bytes);
    }

    public static byte[] base64Encode(byte[] bytes) {
        return Base64.getEncoder().encode(bytes);
    }
}
