/*
 * Base for outgoing device connections. run parses host:port, connects through the subclass's
 * bootstrap and waits for the connect to finish. It then records the channel by device address and
 * in ClientManager and hands over to senMes to start sending. A failed connect is logged and
 * rethrown as RuntimeException, so senMes is reached only once a connected channel is recorded.
 */
package com.af.v4.system.common.socket.core.client;

import com.af.v4.system.common.socket.config.SocketClientConfigItem;
import com.af.v4.system.common.socket.core.channel.ChannelData;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Socket客户端
 */
public abstract class SocketClient {

    protected final Logger LOGGER = LoggerFactory.getLogger(getClass());

    /**
     * 设备地址到客户端通道
     */
    private static final Map<String, Channel> CLIENT_CHANNELS = new ConcurrentHashMap<>();

    public static Channel getChannel(String address) {
        return CLIENT_CHANNELS.get(address);
    }

    /**
     * 连接设备并开始发送事件
     */
    public void run(SocketClientConfigItem socketClientConfigItem) {
        String address = socketClientConfigItem.getAddress();
        LOGGER.info("Netty: 初始化客户端[{}],连接设备{},回调业务逻辑名[{}]", socketClientConfigItem.getName(), address, socketClientConfigItem.getLogicName());
        int split = address.lastIndexOf(':');
        try {
            Channel channel = initBootstrap(socketClientConfigItem)
                    .connect(address.substring(0, split), Integer.parseInt(address.substring(split + 1))).sync().channel();
            CLIENT_CHANNELS.put(address, channel);
            ClientManager.add(channel.id().asLongText(), new ChannelData(channel, socketClientConfigItem, null, new JSONObject()));
        } catch (Exception e) {
            LOGGER.error("连接设备[{}]时发生异常：{}", address, e.getMessage());
            throw new RuntimeException("客户端启动失败", e);
        }
        senMes(socketClientConfigItem);
    }

    protected abstract Bootstrap initBootstrap(SocketClientConfigItem socketClientConfigItem);

    public abstract void destroy();

    public abstract void senMes(SocketClientConfigItem socketClientConfigItem);
}
