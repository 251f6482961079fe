package com.af.v4.system.common.socket.enums;

import com.af.v4.system.common.plugins.core.ConvertTools;

/**
 * 报文编码类型：收到的字节按此转为文本交给业务逻辑，业务逻辑的文本按此转回字节
 */
public enum EncodeTypeEnum {
    HEX, BASE64, HEX_BASE64, STRING;

    /**
     * The inverse of toBytes, for inbound data.
     */
    public String toText(byte[] bytes) {
        return switch (this) {
            case HEX -> ConvertTools.byteToHexStr(bytes);
            case BASE64 -> new String(ConvertTools.base64Encode(bytes));
            case HEX_BASE64 -> ConvertTools.byteToHexStr(ConvertTools.base64Encode(bytes));
            case STRING -> new String(bytes);
        };
    }

    /**
     * ClientManager.send and the Modbus reply frame both turn text into bytes here.
     */
    public byte[] toBytes(String text) {
        return switch (this) {
            case HEX -> ConvertTools.hexStrToByte(text);
            case BASE64 -> ConvertTools.base64Decode(text.getBytes());
            case HEX_BASE64 -> ConvertTools.base64Decode(ConvertTools.hexStrToByte(text));
            case STRING -> text.getBytes();
        };
    }
}
