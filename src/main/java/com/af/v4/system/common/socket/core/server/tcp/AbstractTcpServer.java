/*
 * Builds the Netty server bootstrap that TCP servers share. initBootstrap picks epoll on Linux and
 * NIO elsewhere, and creates the boss, worker and business groups. It also installs a
 * per-connection initializer that adds optional debug logging and an idle handler, then hands the
 * pipeline to the subclass's setChildHandler. businessGroup stays null until initBootstrap runs,
 * so subclasses can only use it inside setChildHandler or later. destroy requests shutdown of
 * every group and then calls the subclass cleanup hook.
 */
package com.af.v4.system.common.socket.core.server.tcp;

import com.af.v4.system.common.core.enums.OSType;
import com.af.v4.system.common.core.service.ApplicationService;
import com.af.v4.system.common.socket.SocketServerManager;
import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.server.SocketServer;

import io.netty.bootstrap.AbstractBootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.ServerChannel;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.ServerSocketChannel;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.DefaultThreadFactory;
import io.netty.util.concurrent.EventExecutorGroup;

public abstract class AbstractTcpServer extends SocketServer<ServerBootstrap, ServerChannel> {

    /**
     * Accepts incoming connections; workerGroup then performs the I/O of each accepted channel.
     */
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    /**
     * Protected so subclasses can bind their handlers to it, keeping blocking work off the worker
     * event loops.
     */
    protected EventExecutorGroup businessGroup;


    @Override
    protected AbstractBootstrap<ServerBootstrap, ServerChannel> initBootstrap() {
        Class<? extends ServerSocketChannel> channelClass;
        // Epoll classes are native and Linux-only, so every other OS falls back to NIO.
        if (ApplicationService.getOSType() == OSType.LINUX) {
            bossGroup = new EpollEventLoopGroup();
            workerGroup = new EpollEventLoopGroup();
            channelClass = EpollServerSocketChannel.class;
        } else {
            bossGroup = new NioEventLoopGroup();
            workerGroup = new NioEventLoopGroup();
            channelClass = NioServerSocketChannel.class;
        }
        int cores = Runtime.getRuntime().availableProcessors();
        // With 8 cores this gives 17 threads; the true flag makes them daemon threads, so they do
        // not keep the JVM alive.
        businessGroup = new DefaultEventExecutorGroup(cores * 2 + 1, new DefaultThreadFactory("socket-business-thread", true));
        return new ServerBootstrap()
                .group(bossGroup, workerGroup)
                .channel(channelClass)
                .option(ChannelOption.SO_REUSEADDR, true)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // Each setting is looked up from the config item matched to this channel;
                        // without one, idle defaults to 60 seconds and debug logging is off.
                        Integer idle = SocketServerManager.getConfigItemByChannel(ch).map(SocketConfigItem::getIdleSeconds).orElse(60);
                        Boolean debug = SocketServerManager.getConfigItemByChannel(ch).map(SocketConfigItem::getDebugLogging).orElse(false);
                        // Added first so it logs raw traffic before any other handler changes it.
                        if (LOGGER.isDebugEnabled() || debug) {
                            ch.pipeline().addFirst(new LoggingHandler(LogLevel.DEBUG));
                        }
                        // 非正数的空闲时间按 60 秒处理
                        ch.pipeline().addLast(new IdleStateHandler(0, 0, idle <= 0 ? 60 : idle));
                        // Runs after the idle handler is added, so subclass handlers sit behind it
                        // and receive its all-idle events.
                        AbstractTcpServer.this.setChildHandler(ch);
                    }
                })
                .option(ChannelOption.SO_BACKLOG, 128)          // 排队连接上限，当客户连接数量大时可适当加大些
                .childOption(ChannelOption.TCP_NODELAY, true)   // 即时发送数据，不延迟缓冲
                .childOption(ChannelOption.SO_KEEPALIVE, useKeepAlive())
                .childOption(ChannelOption.SO_REUSEADDR, true);
    }

    /**
     * Subclasses override this to turn off SO_KEEPALIVE on accepted connections.
     */
    protected boolean useKeepAlive() {
        return true;
    }

    /**
     * Called once per accepted connection on that connection's event loop; it must add the
     * protocol handlers to the pipeline.
     */
    protected abstract void setChildHandler(SocketChannel ch);


    @Override
    public void destroy() {
        // Open channels are closed before their event loops are asked to stop.
        closeAllChannels();
        if (businessGroup != null) {
            businessGroup.shutdownGracefully();
        }
        if (workerGroup != null) {
            workerGroup.shutdownGracefully();
        }
        if (bossGroup != null) {
            bossGroup.shutdownGracefully();
        }
        // shutdownGracefully only requests shutdown and returns at once, so this hook can run
        // while the groups are still terminating.
        destroyOtherGroup();
    }

    protected abstract void destroyOtherGroup();
}
