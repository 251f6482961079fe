/*
 * Builds read-holding-registers requests for client events and writes them on the channel
 * SocketClient recorded for the device address. It also hands out transaction ids from one counter
 * shared by all devices.
 */
package com.af.v4.system.common.socket.core.server.modbus.message;

import com.af.v4.system.common.socket.config.ClientEvent;
import com.af.v4.system.common.socket.core.client.SocketClient;

import io.netty.channel.Channel;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModbusSendUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(ModbusSendUtil.class);

    /**
     * The cast to short wraps, e.g. 32768 becomes -32768 and 65536 becomes 0, so ids repeat after
     * 65536 calls.
     */
    private static final AtomicInteger TRANSACTION_IDENTIFIER = new AtomicInteger();

    private static final byte READ_HOLDING_REGISTERS = 3;

    /**
     * Every call gives a fresh id, so a response matches the one read that asked for it.
     */
    public static short getTransactionIdentifier(int address, int length) {
        return (short) TRANSACTION_IDENTIFIER.incrementAndGet();
    }

    /**
     * 读保持寄存器
     */
    public static void readData(String clientAddress, ClientEvent event) {
        Channel channel = SocketClient.getChannel(clientAddress);
        // Logging instead of throwing keeps the event's schedule alive.
        if (channel == null || !channel.isActive()) {
            LOGGER.warn("设备[{}]通道不可用，无法读取寄存器{}", clientAddress, event.getAddress());
            return;
        }
        // The PDU is the start address and the count as two big-endian shorts, e.g. address 10 and
        // length 2 give 000a0002.
        byte[] data = ByteBuffer.allocate(4).putShort(event.getAddress().shortValue()).putShort(event.getLength().shortValue()).array();
        // Protocol id 0 and unit id 1 are fixed; the transaction id comes from the event.
        channel.writeAndFlush(new ModbusFrame(event.getTransactionId(), (short) 0, (byte) 1, READ_HOLDING_REGISTERS, data));
    }
}
