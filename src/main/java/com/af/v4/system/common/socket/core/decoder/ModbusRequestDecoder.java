package com.af.v4.system.common.socket.core.decoder;

import com.af.v4.system.common.socket.core.server.modbus.message.ModbusFrame;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

/**
 * Cuts whole Modbus-TCP frames out of the stream. The MBAP length field, at offset 4, counts the
 * unit id and the PDU after it; a Modbus-TCP frame is at most 260 bytes.
 */
public class ModbusRequestDecoder extends LengthFieldBasedFrameDecoder {

    public ModbusRequestDecoder() {
        super(260, 4, 2);
    }

    @Override
    protected Object decode(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
        ByteBuf frame = (ByteBuf) super.decode(ctx, in);
        if (frame == null) {
            return null;
        }
        try {
            short transactionId = frame.readShort();
            short protocolId = frame.readShort();
            frame.skipBytes(2);
            byte unitId = frame.readByte();
            byte functionCode = frame.readByte();
            return new ModbusFrame(transactionId, protocolId, unitId, functionCode, ByteBufUtil.getBytes(frame));
        } finally {
            frame.release();
        }
    }
}
