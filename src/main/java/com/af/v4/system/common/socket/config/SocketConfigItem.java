/*
 * Holds the mutable settings for one server. SocketServerManager.start picks the server from type
 * and maps every port to the item, and the channel handlers run the logic named by logicName and
 * use encodeType to convert between bytes and the text the logic sees.
 */
package com.af.v4.system.common.socket.config;

import com.af.v4.system.common.socket.enums.EncodeTypeEnum;
import com.af.v4.system.common.socket.enums.SocketTypeEnum;

import java.util.List;

/**
 * 服务端配置项
 */
public class SocketConfigItem {

    /**
     * Example builds it from the type's value and the port, e.g. "Modbus-TCP-9502".
     */
    private String name;
    private SocketTypeEnum type;
    private List<Integer> ports;
    /**
     * 回调业务逻辑名
     */
    private String logicName;
    /**
     * Must be set before traffic arrives, because both channel handlers call it on every message.
     */
    private EncodeTypeEnum encodeType;
    /**
     * ModBusServerTest expects a connection left silent with the value 1 to be closed after at
     * least half a second.
     */
    private Integer idleSeconds;
    private Boolean debugLogging;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SocketTypeEnum getType() {
        return type;
    }

    public void setType(SocketTypeEnum type) {
        this.type = type;
    }

    public List<Integer> getPorts() {
        return ports;
    }

    public void setPorts(List<Integer> ports) {
        this.ports = ports;
    }

    public String getLogicName() {
        return logicName;
    }

    public void setLogicName(String logicName) {
        this.logicName = logicName;
    }

    public EncodeTypeEnum getEncodeType() {
        return encodeType;
    }

    public void setEncodeType(EncodeTypeEnum encodeType) {
        this.encodeType = encodeType;
    }

    public Integer getIdleSeconds() {
        return idleSeconds;
    }

    public void setIdleSeconds(Integer idleSeconds) {
        this.idleSeconds = idleSeconds;
    }

    public Boolean getDebugLogging() {
        return debugLogging;
    }

    public void setDebugLogging(Boolean debugLogging) {
        this.debugLogging = debugLogging;
    }
}
