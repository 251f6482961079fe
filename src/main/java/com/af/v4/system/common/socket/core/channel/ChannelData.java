package com.af.v4.system.common.socket.core.channel;

import com.af.v4.system.common.socket.config.SocketConfigItem;

import io.netty.channel.Channel;
import io.netty.channel.socket.DatagramPacket;

import org.json.JSONObject;

/**
 * 通道数据：datagramPacket 只在 UDP 通道上有值，记录回复的去向
 */
public record ChannelData(Channel channel, SocketConfigItem configItem, DatagramPacket datagramPacket,
                          JSONObject globalParams) {
}
