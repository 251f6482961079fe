/*
 * Keeps an in-memory registry of live connections, mapping a channel id string to its ChannelData:
 * the channel, its config, an optional UDP datagram and per-channel global parameters. Callers
 * bind the current channel id to CHANNEL_SCOPED_VALUE, and the overloads that take no id
 * (send(Object), delayedSend, getConfig, getChannelData and the global-parameter methods) read it
 * from that scope. send turns the message into bytes using the channel's encode type. It then
 * replies to the stored UDP sender when a datagram is present, or writes to the stream channel
 * otherwise. The methods that take a Netty ChannelId look entries up by asLongText(), so ids given
 * to add must use that form for them to match.
 */
package com.af.v4.system.common.socket.core.client;

import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.channel.ChannelData;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelId;
import io.netty.channel.socket.DatagramPacket;
import io.netty.util.HashedWheelTimer;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.jspecify.annotations.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户端内存管理类
 *
 */
@SuppressWarnings("unused")
public class ClientManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClientManager.class);

    /**
     * Entries expire ten minutes after their last put, and reads do not renew them, so a channel
     * that is not re-added drops out and send then logs it as disconnected.
     */
    private static final Cache<@NonNull String, ChannelData> clientChannels = Caffeine.newBuilder()
            .expireAfterWrite(10, TimeUnit.MINUTES)
            .build();


    /**
     * Outside a ScopedValue.where(...) scope this value is unbound and get() throws
     * NoSuchElementException, so every method that reads the channel id from it needs the caller
     * to have bound it.
     */
    private static final ScopedValue<String> CHANNEL_SCOPED_VALUE = ScopedValue.newInstance();

    /**
     * 用于延迟下发给设备的消息,加锁双重检查懒加载
     */
    private static volatile HashedWheelTimer TIMER;

    private static final ReentrantLock LOCK = new ReentrantLock();


    public static ScopedValue<String> getChannelScopedValue() {
        return CHANNEL_SCOPED_VALUE;
    }

    /**
     * The lock is taken only while TIMER is still null, and the second check stops two threads
     * that both saw null from each creating a timer, since each HashedWheelTimer starts its own
     * worker thread.
     */
    private static HashedWheelTimer getTimer() {
        if (TIMER == null) {
            LOCK.lock();
            try {
                if (TIMER == null) {
                    TIMER = new HashedWheelTimer();
                }
            } finally {
                LOCK.unlock();
            }
        }
        return TIMER;
    }

    /**
     * 保存通道数据
     */
    public static void add(String channelId, ChannelData channelData) {
        clientChannels.put(channelId, channelData);
    }


    /**
     * equals is called on the object itself, so only a String exactly equal to one of these two
     * values is skipped and never sent. The Modbus handler skips the same replies.
     */
    public static boolean isSkippedReply(Object messageObj) {
        // A null messageObj would throw here, which is why send checks for null first.
        return messageObj.equals("ok") || messageObj.equals("6f6b");
    }

    public static void send(String channelId, Object messageObj) {
        if (messageObj == null) {
            return;
        }
        if (isSkippedReply(messageObj)) {
            return;
        }
        String message = messageObj.toString();
        LOGGER.info("socket-下发数据：{}", message);
        ChannelData channelData = clientChannels.getIfPresent(channelId);
        if (channelData == null) {
            LOGGER.warn("channelId:{},通道已断开，无法发送数据", channelId);
            return;
        }
        SocketConfigItem socketConfigItem = channelData.configItem();
        // The encode type decides how the message text becomes bytes. Plain text uses the
        // platform charset.
        byte[] sendMsgBytes = socketConfigItem.getEncodeType().toBytes(message);
        Channel channel = channelData.channel();
        DatagramPacket senderPacket = channelData.datagramPacket();
        // A stored datagram means the channel is UDP: the reply is a new packet sent to that
        // earlier packet's sender address, and the channel null check applies only to the stream
        // branch.
        if (senderPacket != null) {
            DatagramPacket packet = new DatagramPacket(
                    new UnpooledByteBufAllocator(true).buffer().writeBytes(sendMsgBytes),
                    senderPacket.sender()
            );
            channel.writeAndFlush(packet);
        } else {
            if (channel == null) {
                LOGGER.warn("channelId:{},通道不可用，无法发送数据", channelId);
                return;
            }
            // writeAndFlush is asynchronous and its future is not checked, so send returns before
            // the bytes are written and write failures are not logged here.
            channel.writeAndFlush(channel.alloc().buffer().writeBytes(sendMsgBytes));
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("channelId:{}, 服务端回应数据:{}", channelId, message);
        }
    }

    public static void send(Object message) {
        send(ClientManager.CHANNEL_SCOPED_VALUE.get(), message);
    }


    /**
     * 延迟下发数据
     */
    public static void delayedSend(Object message, Integer sleepTime) {
        // The id is read now, on the calling thread, because the timer task runs on the timer's
        // worker thread where the scoped value is unbound; with sleepTime 500 the message goes out
        // about 500 ms later, within the timer's tick accuracy, and is dropped with a warning if
        // the entry has gone by then.
        String channelId = CHANNEL_SCOPED_VALUE.get();
        getTimer().newTimeout(timeout -> send(channelId, message), sleepTime, TimeUnit.MILLISECONDS);
    }

    public static SocketConfigItem getConfig() {
        ChannelData channelData = ClientManager.getChannelData();
        return channelData == null ? null : channelData.configItem();
    }

    public static ChannelData getChannelData() {
        String channelId = CHANNEL_SCOPED_VALUE.get();
        return clientChannels.getIfPresent(channelId);
    }

    public static boolean isExistChannel(ChannelId channelId) {
        return clientChannels.asMap().containsKey(channelId.asLongText());
    }

    public static Channel getChannel(ChannelId channelId) {
        ChannelData channelData = clientChannels.getIfPresent(channelId.asLongText());
        return channelData == null ? null : channelData.channel();
    }

    public static void remove(ChannelId channelId) {
        clientChannels.invalidate(channelId.asLongText());
    }

    /**
     * 全局参数管理器
     */
    public static void setGlobalParams(String key, Object value) {
        ChannelData channelData = ClientManager.getChannelData();
        if (channelData == null) {
            LOGGER.warn("channelId:{},通道已断开，无法保存全局参数", CHANNEL_SCOPED_VALUE.get());
            return;
        }
        // The value goes into the cached ChannelData itself, so it lives only as long as that
        // entry and is lost on remove or expiry; changing it does not count as a cache write and
        // does not extend the expiry.
        channelData.globalParams().put(key, value);
    }


    /**
     * 全局参数管理器
     */
    public static Object getGlobalParams(String key) {
        ChannelData channelData = ClientManager.getChannelData();
        if (channelData == null) {
            return null;
        }
        // Returns null when the scoped channel has no entry, so callers cannot tell a disconnected
        // channel from a missing key by the result alone.
        return channelData.globalParams().opt(key);
    }


}
