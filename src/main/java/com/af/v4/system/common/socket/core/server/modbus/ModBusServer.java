/*
 * Serves Modbus over TCP by adding a request decoder, a response encoder and a Modbus handler
 * after the logging and idle handlers that the base class installs on each connection.
 */
package com.af.v4.system.common.socket.core.server.modbus;

import com.af.v4.system.common.socket.core.channel.impl.ModbusTCPChannelHandler;
import com.af.v4.system.common.socket.core.decoder.ModbusRequestDecoder;
import com.af.v4.system.common.socket.core.encoder.ModbusResponseEncoder;
import com.af.v4.system.common.socket.core.server.tcp.AbstractTcpServer;

import io.netty.channel.socket.SocketChannel;

public class ModBusServer extends AbstractTcpServer {

    @Override
    protected void setChildHandler(SocketChannel ch) {
        // Only the last handler is bound to businessGroup, so Modbus business work runs off the
        // I/O event loop while decoding and encoding stay on it.
        ch.pipeline()
                .addLast(new ModbusRequestDecoder())
                .addLast(new ModbusResponseEncoder())
                .addLast(businessGroup, new ModbusTCPChannelHandler());
    }

    @Override
    protected void destroyOtherGroup() {

    }

}
