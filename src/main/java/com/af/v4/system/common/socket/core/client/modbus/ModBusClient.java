/*
 * Runs a Modbus TCP client on top of SocketClient. initBootstrap picks an epoll event loop on
 * Linux and NIO elsewhere, and gives each connection a decoder, an encoder and the Modbus handler.
 * senMes starts one repeating poll per configured event. Each run takes a transaction identifier
 * from the event's address and length, stores the event under it in MOD_BUS_EVENT_MAP and on the
 * event, then sends the read through ModbusSendUtil. destroy stops the polling pool and then the
 * event loop group.
 */
package com.af.v4.system.common.socket.core.client.modbus;

import com.af.v4.system.common.core.enums.OSType;
import com.af.v4.system.common.core.service.ApplicationService;
import com.af.v4.system.common.socket.config.ClientEvent;
import com.af.v4.system.common.socket.config.SocketClientConfigItem;
import com.af.v4.system.common.socket.core.channel.impl.ModbusTCPChannelHandler;
import com.af.v4.system.common.socket.core.client.SocketClient;
import com.af.v4.system.common.socket.core.decoder.ModbusRequestDecoder;
import com.af.v4.system.common.socket.core.encoder.ModbusResponseEncoder;
import com.af.v4.system.common.socket.core.server.modbus.message.ModbusSendUtil;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import jakarta.annotation.PreDestroy;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.NonNull;

/**
 * ModBus客户端
 *
 */
public class ModBusClient extends SocketClient {

    //使用ModBus事务标识符存储事件指令实体
    public static final Cache<@NonNull Short, ClientEvent> MOD_BUS_EVENT_MAP = Caffeine.newBuilder()
            .expireAfterWrite(10, TimeUnit.MINUTES)
            .build();

    private EventLoopGroup group;

    private ScheduledExecutorService executor;

    @Override
    protected Bootstrap initBootstrap(SocketClientConfigItem socketClientConfigItem) {
        Class<? extends Channel> channelClass;

        // The channel class must match the group type: epoll channels only run on an epoll group,
        // and the native epoll transport is used only on Linux.
        if (ApplicationService.getOSType() == OSType.LINUX) {
            group = new EpollEventLoopGroup();
            channelClass = EpollSocketChannel.class;
        } else {
            group = new NioEventLoopGroup();
            channelClass = NioSocketChannel.class;
        }

        return new Bootstrap()
                .group(group)
                .channel(channelClass)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // Inbound bytes pass decoder then handler, while writes from the handler
                        // travel back toward the head and so pass through the encoder placed
                        // before it.
                        ch.pipeline().addLast(new ModbusRequestDecoder());
                        ch.pipeline().addLast(new ModbusResponseEncoder());
                        ch.pipeline().addLast(new ModbusTCPChannelHandler());
                    }
                });
    }

    @Override
    @PreDestroy
    public void destroy() {
        // The polling pool is only set by senMes. It stops first, so no poll writes to a closing
        // channel.
        if (executor != null) {
            executor.shutdown();
        }
        if (group != null) {
            group.shutdownGracefully();
        }
    }

    @Override
    public void senMes(SocketClientConfigItem socketClientConfigItem) {
        if (socketClientConfigItem.getEvents().isEmpty()) {
            return;
        }

        // The pool gets half the event count rounded up, plus one thread; for example 5 events
        // give ceil(2.5) + 1 = 4 threads.
        int taskCount = (int) Math.ceil(socketClientConfigItem.getEvents().size() / 2.0d) + 1;

        // 定时任务需持续运行，执行器不能在此关闭，由destroy关闭
        executor = Executors.newScheduledThreadPool(taskCount);
        List<Runnable> tasks = socketClientConfigItem.getEvents().stream().map(event -> (Runnable) () -> {
            // The event is stored before readData sends, so a reply that comes back at once can
            // already be matched by transaction id. Each poll re-puts it, which keeps the
            // ten-minute entry alive for intervals shorter than that.
            short transactionIdentifier = ModbusSendUtil.getTransactionIdentifier(event.getAddress(), event.getLength());
            MOD_BUS_EVENT_MAP.put(transactionIdentifier, event);
            event.setTransactionId(transactionIdentifier);
            ModbusSendUtil.readData(socketClientConfigItem.getAddress(), event);
        }).toList();

        for (int i = 0; i < tasks.size(); i++) {
            Runnable task = tasks.get(i);
            // Index i pairs each task with its event because the stream keeps list order. Polls
            // start at once and repeat every getTime() seconds; a non-positive interval makes
            // scheduleAtFixedRate throw, and a run that throws cancels later runs of that task.
            long interval = socketClientConfigItem.getEvents().get(i).getTime();
            executor.scheduleAtFixedRate(task, 0, interval, TimeUnit.SECONDS);
        }
    }
}
