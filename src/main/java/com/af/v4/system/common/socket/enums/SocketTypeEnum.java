/*
 * Lists the server kinds SocketServerManager.start can build, each with a display label.
 */
package com.af.v4.system.common.socket.enums;

/**
 * 服务端类型
 */
public enum SocketTypeEnum {
    MODBUS_TCP("Modbus-TCP"),
    UDP("UDP");

    private final String value;

    SocketTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
