package com.af.v4.system.common.socket.core.server.modbus.message;

/**
 * Modbus-TCP 报文：MBAP 头（事务标识符、协议标识符、单元标识符）加功能码和数据
 */
public record ModbusFrame(short transactionId, short protocolId, byte unitId, byte functionCode, byte[] data) {
}
