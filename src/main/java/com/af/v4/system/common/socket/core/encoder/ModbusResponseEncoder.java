/*
 * Serialises a ModbusFrame in Modbus-TCP order: transaction id, protocol id, length, unit id,
 * function code, then data.
 */
package com.af.v4.system.common.socket.core.encoder;

import com.af.v4.system.common.socket.core.server.modbus.message.ModbusFrame;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

public class ModbusResponseEncoder extends MessageToByteEncoder<ModbusFrame> {

    @Override
    protected void encode(ChannelHandlerContext ctx, ModbusFrame frame, ByteBuf out) {
        // Example: four data bytes give length 6 and twelve bytes in all, like the read requests
        // in ModBusServerTest.
        out.writeShort(frame.transactionId())
                .writeShort(frame.protocolId())
                // 长度字段计入单元标识符和功能码
                .writeShort(frame.data().length + 2)
                .writeByte(frame.unitId())
                .writeByte(frame.functionCode())
                .writeBytes(frame.data());
    }
}
