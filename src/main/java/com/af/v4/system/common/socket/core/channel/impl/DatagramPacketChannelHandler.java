/*
 * Turns each UDP datagram into a call of the configured logic and sends the result through
 * ClientManager. The handler resolves the item from the channel and keys each sender by the
 * channel's long id plus the sender's address. It converts the payload to text with the item's
 * encoding and runs the logic with that key bound in ClientManager's scoped value, so
 * ClientManager calls made inside the logic refer to this sender.
 */
package com.af.v4.system.common.socket.core.channel.impl;

import com.af.v4.system.common.socket.SocketServerManager;
import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.channel.ChannelData;
import com.af.v4.system.common.socket.core.client.ClientManager;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UDP 报文处理：每个发送方一个 ClientManager 条目，回复和延迟下发都回到该发送方
 */
public class DatagramPacketChannelHandler extends SimpleChannelInboundHandler<DatagramPacket> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatagramPacketChannelHandler.class);

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket packet) {
        SocketConfigItem item = SocketServerManager.getConfigItemByChannel(ctx.channel()).orElse(null);
        if (item == null) {
            LOGGER.warn("UDP通道{}无配置项，丢弃来自{}的报文", ctx.channel().localAddress(), packet.sender());
            return;
        }
        String channelId = ctx.channel().id().asLongText() + "-" + packet.sender();
        String data = item.getEncodeType().toText(ByteBufUtil.getBytes(packet.content()));
        ScopedValue.where(ClientManager.getChannelScopedValue(), channelId).run(() -> {
            // The sender keeps its global params across datagrams. Only its address is kept of
            // the packet, whose content is released after this call.
            ChannelData previous = ClientManager.getChannelData();
            ClientManager.add(channelId, new ChannelData(ctx.channel(), item, packet.replace(Unpooled.EMPTY_BUFFER),
                    previous == null ? new JSONObject() : previous.globalParams()));
            // The logic receives the decoded text under "data" and the sender's address as text
            // under "sender".
            ClientManager.send(SocketServerManager.runLogic(item, new JSONObject()
                    .put("data", data)
                    .put("sender", packet.sender().toString())));
        });
    }
}
