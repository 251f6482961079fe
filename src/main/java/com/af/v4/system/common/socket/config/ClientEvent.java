/*
 * Describes one periodic holding-register read that a Modbus client sends to a device: the first
 * register, the number of registers, the period, and the transaction id that
 * ModbusSendUtil.readData puts in the request frame.
 */
package com.af.v4.system.common.socket.config;

/**
 * 客户端定时事件：按周期读取一段保持寄存器
 */
public class ClientEvent {

    /**
     * 起始寄存器地址
     */
    private Integer address;
    /**
     * 寄存器数量
     */
    private Integer length;
    /**
     * 周期，秒
     */
    private Integer time;
    /**
     * A short, matching the 16-bit MBAP field; ModbusTCPChannelHandler finds this event again from
     * a response's transaction id.
     */
    private Short transactionId;

    public Integer getAddress() {
        return address;
    }

    public void setAddress(Integer address) {
        this.address = address;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public Integer getTime() {
        return time;
    }

    public void setTime(Integer time) {
        this.time = time;
    }

    public Short getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(Short transactionId) {
        this.transactionId = transactionId;
    }
}
