/*
 * Adds the device to connect to and the periodic reads to send it to a server item;
 * ModbusTCPChannelHandler treats any channel carrying this type as a client channel.
 */
package com.af.v4.system.common.socket.config;

import java.util.List;

/**
 * 客户端配置项
 */
public class SocketClientConfigItem extends SocketConfigItem {

    /**
     * 设备地址，host:port
     */
    private String address;
    private List<ClientEvent> events;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public List<ClientEvent> getEvents() {
        return events;
    }

    public void setEvents(List<ClientEvent> events) {
        this.events = events;
    }
}
