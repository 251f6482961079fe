/*
 * Base class for Netty servers: a subclass supplies the bootstrap through initBootstrap, and run
 * binds it once per configured port. Each bind blocks until it completes, and the bound server
 * channels are kept in a ChannelGroup so that closeAllChannels can close them together, typically
 * from a subclass's destroy. A failure on any port throws RuntimeException and stops the loop,
 * leaving ports bound earlier open and still in the group.
 */
package com.af.v4.system.common.socket.core.server;

import com.af.v4.system.common.socket.config.SocketConfigItem;

import io.netty.bootstrap.AbstractBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.util.concurrent.GlobalEventExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Socket服务端
 */
public abstract class SocketServer<B extends AbstractBootstrap<B, C>, C extends Channel> {

    protected final Logger LOGGER = LoggerFactory.getLogger(getClass());

    //管理所有已绑定的通道，以便在服务器关闭时统一关闭
    private final ChannelGroup allChannels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);

    public void run(SocketConfigItem socketConfigItem) {
        String socketType = socketConfigItem.getType().getValue();
        LOGGER.info("Netty: 初始化{}服务端[{}],监听端口{},回调业务逻辑名[{}]", socketType, socketConfigItem.getName(), socketConfigItem.getPorts(),socketConfigItem.getLogicName());

        AbstractBootstrap<B, C> bootstrap = initBootstrap();

        socketConfigItem.getPorts().forEach(port -> {
            try {
                // The port is parsed from its toString(), so numbers and numeric strings both
                // work; a non-numeric value throws NumberFormatException, which is rethrown below
                // as a startup failure.
                ChannelFuture channelFuture = bootstrap.bind(Integer.parseInt(port.toString())).sync();
                channelFuture.channel().closeFuture().addListener((ChannelFutureListener) future -> {
                    future.channel().close();
                });
                // A DefaultChannelGroup removes a channel on its own once it closes, so the group
                // holds only server channels that are still open.
                allChannels.add(channelFuture.channel());
            } catch (Exception e) {
                LOGGER.error("启动{}服务端[{}]时发生异常：{}", socketType, socketConfigItem.getName(), e.getMessage());
                throw new RuntimeException("服务端启动失败", e);
            }
        });
    }

    protected abstract AbstractBootstrap<B, C> initBootstrap();

    public abstract void destroy();

    protected void closeAllChannels() {
        try {
            // Blocks until every channel in the group has finished closing, without giving way to
            // thread interrupts.
            allChannels.close().awaitUninterruptibly();
            LOGGER.info("所有通道已关闭");
        } catch (Exception e) {
            LOGGER.error("关闭所有已绑定通道时发生异常", e);
        }
    }


}
