/*
 * Handles decoded Modbus-TCP frames on accepted server connections and on outgoing client
 * connections. A server channel enters ClientManager when it becomes active. Each request runs the
 * item's logic, and a reply that is neither null nor skipped goes back as a frame that reuses the
 * request's header fields. A client-side response is matched to its ClientEvent by transaction id;
 * the logic gets the event's address and length with the data, and nothing is written back. Idle
 * events and exceptions close the channel, and an inactive channel is removed from ClientManager.
 */
package com.af.v4.system.common.socket.core.channel.impl;

import com.af.v4.system.common.socket.SocketServerManager;
import com.af.v4.system.common.socket.config.ClientEvent;
import com.af.v4.system.common.socket.config.SocketClientConfigItem;
import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.channel.ChannelData;
import com.af.v4.system.common.socket.core.client.ClientManager;
import com.af.v4.system.common.socket.core.client.modbus.ModBusClient;
import com.af.v4.system.common.socket.core.server.modbus.message.ModbusFrame;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleStateEvent;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modbus-TCP 报文处理，服务端和客户端共用：客户端通道的配置项是 SocketClientConfigItem
 */
public class ModbusTCPChannelHandler extends SimpleChannelInboundHandler<ModbusFrame> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ModbusTCPChannelHandler.class);

    /**
     * Set in channelActive for a server channel; for a client channel it is filled on the first
     * frame from the entry SocketClient.run added after connecting.
     */
    private ChannelData channelData;

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // A server channel enters ClientManager here; SocketClient.run enters a client channel.
        SocketServerManager.getConfigItemByChannel(ctx.channel()).ifPresent(item -> ClientManager.add(
                ctx.channel().id().asLongText(), channelData = new ChannelData(ctx.channel(), item, null, new JSONObject())));
        super.channelActive(ctx);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ModbusFrame frame) {
        String channelId = ctx.channel().id().asLongText();
        ScopedValue.where(ClientManager.getChannelScopedValue(), channelId).run(() -> {
            if (channelData == null) {
                // Called inside the scope, as in the UDP handler, so the lookup uses the channel
                // id bound above.
                channelData = ClientManager.getChannelData();
            }
            if (channelData == null) {
                LOGGER.warn("channelId:{},通道无配置项，丢弃报文", channelId);
                return;
            }
            // An entry expires 10 minutes after its last put, so every frame puts it again.
            ClientManager.add(channelId, channelData);
            SocketConfigItem item = channelData.configItem();
            // Function code and unit id are widened as unsigned, e.g. byte 0xff becomes 255 rather
            // than -1.
            JSONObject params = new JSONObject()
                    .put("functionCode", Byte.toUnsignedInt(frame.functionCode()))
                    .put("unitId", Byte.toUnsignedInt(frame.unitId()))
                    .put("data", item.getEncodeType().toText(frame.data()));
            // Frames on client channels are responses to reads this side sent, so they are not
            // answered.
            if (item instanceof SocketClientConfigItem) {
                ClientEvent event = ModBusClient.MOD_BUS_EVENT_MAP.getIfPresent(frame.transactionId());
                if (event == null) {
                    LOGGER.warn("channelId:{},事务标识符{}无对应事件，丢弃报文", channelId, frame.transactionId());
                    return;
                }
                // The logic's return value is ignored here, so a device never receives a reply
                // from this path.
                SocketServerManager.runLogic(item, params.put("address", event.getAddress()).put("length", event.getLength()));
                return;
            }
            Object reply = SocketServerManager.runLogic(item, params);
            if (reply != null && !ClientManager.isSkippedReply(reply)) {
                // The reply text goes back through the item's encoding, e.g. with HEX "0400640064"
                // becomes five data bytes and the encoder writes length 7.
                ctx.writeAndFlush(new ModbusFrame(frame.transactionId(), frame.protocolId(), frame.unitId(),
                        frame.functionCode(), item.getEncodeType().toBytes(reply.toString())));
            }
        });
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Only IdleStateEvent is consumed; any other user event continues down the pipeline.
        if (evt instanceof IdleStateEvent) {
            LOGGER.info("channelId:{},连接空闲，关闭通道", ctx.channel().id().asLongText());
            ctx.close();
            return;
        }
        super.userEventTriggered(ctx, evt);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Runs for server and client channels alike, which ModBusServerTest relies on when it
        // waits for the entry to disappear after a close.
        ClientManager.remove(ctx.channel().id());
        super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        LOGGER.error("channelId:{},处理报文时发生异常，关闭通道", ctx.channel().id().asLongText(), cause);
        ctx.close();
    }
}
