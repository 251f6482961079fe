/*
 * Runs a UDP server on a single event loop group, using epoll on Linux and NIO elsewhere. The
 * bound datagram channel gets optional debug logging and a DatagramPacketChannelHandler that runs
 * on a separate business executor group. Unlike the TCP server, there is no accept group, no idle
 * handler and no subclass hook. destroy closes the channels and then requests shutdown of both
 * groups.
 */
package com.af.v4.system.common.socket.core.server.udp;

import com.af.v4.system.common.core.enums.OSType;
import com.af.v4.system.common.core.service.ApplicationService;
import com.af.v4.system.common.socket.SocketServerManager;
import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.channel.impl.DatagramPacketChannelHandler;
import com.af.v4.system.common.socket.core.server.SocketServer;

import io.netty.bootstrap.AbstractBootstrap;
import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.EpollDatagramChannel;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramChannel;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.DefaultThreadFactory;
import io.netty.util.concurrent.EventExecutorGroup;

public class UdpServer extends SocketServer<Bootstrap, Channel> {

    /**
     * Sole event loop group; it carries all socket I/O because UDP has no accept step.
     */
    private EventLoopGroup workerGroup;
    protected EventExecutorGroup businessGroup;

    @Override
    protected AbstractBootstrap<Bootstrap, Channel> initBootstrap() {
        Class<? extends DatagramChannel> channelClass;
        if (ApplicationService.getOSType() == OSType.LINUX) {
            workerGroup = new EpollEventLoopGroup();
            channelClass = EpollDatagramChannel.class;
        } else {
            workerGroup = new NioEventLoopGroup();
            channelClass = NioDatagramChannel.class;
        }
        int cores = Runtime.getRuntime().availableProcessors();
        // With 8 cores this gives 16 daemon threads, one fewer than the TCP servers use.
        businessGroup = new DefaultEventExecutorGroup(cores * 2, new DefaultThreadFactory("socket-business-thread", true));
        // handler is used instead of childHandler because a Bootstrap has no child channels, so
        // the initializer configures the bound datagram channel itself.
        return new Bootstrap()
                .group(workerGroup)
                .channel(channelClass)
                .handler(new ChannelInitializer<DatagramChannel>() {
                    @Override
                    protected void initChannel(DatagramChannel ch) {
                        // Uses the channel's config item when one is found and falls back to
                        // disabled debug logging.
                        Boolean debug = SocketServerManager.getConfigItemByChannel(ch).map(SocketConfigItem::getDebugLogging).orElse(false);
                        if (LOGGER.isDebugEnabled() || debug) {
                            ch.pipeline().addFirst(new LoggingHandler(LogLevel.DEBUG));
                        }
                        // Binding to businessGroup moves packet handling off the event loop, so
                        // slow handling does not stall receiving.
                        ch.pipeline().addLast(businessGroup, new DatagramPacketChannelHandler());
                    }
                });
    }


    @Override
    public void destroy() {
        // Channels are closed before their groups are shut down, so no traffic arrives on a
        // stopping loop.
        closeAllChannels();
        if (businessGroup != null) {
            businessGroup.shutdownGracefully();
        }
        if (workerGroup != null) {
            workerGroup.shutdownGracefully();
        }
    }
}
