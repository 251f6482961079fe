/*
 * Tests the Modbus-TCP server over a real socket and the request decoder on an embedded channel.
 * The server logic answers each request with the previous request's data, kept in the connection's
 * global params. This shows that params persist per channel and that split bytes form one frame.
 * It also covers sending to and looking up the channel through ClientManager, and removal of the
 * entry after a close or an idle timeout.
 */
package com.af.v4.system.common.socket;

import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.client.ClientManager;
import com.af.v4.system.common.socket.core.decoder.ModbusRequestDecoder;
import com.af.v4.system.common.socket.core.server.modbus.message.ModbusFrame;
import com.af.v4.system.common.socket.enums.EncodeTypeEnum;
import com.af.v4.system.common.socket.enums.SocketTypeEnum;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelId;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.InputStream;
import java.net.Socket;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModBusServerTest {

    private final AtomicReference<ChannelId> channelId = new AtomicReference<>();

    @AfterEach
    void destroy() {
        SocketServerManager.destroy();
    }

    /**
     * Replies with the data of the connection's previous request, kept in its global params.
     */
    private Socket start(Integer idleSeconds) throws Exception {
        SocketServerManager.registerLogic("previous", params -> {
            channelId.set(ClientManager.getChannelData().channel().id());
            Object previous = ClientManager.getGlobalParams("previous");
            ClientManager.setGlobalParams("previous", params.getString("data"));
            // The first request on a connection finds nothing stored, so it is answered with "00",
            // one byte.
            return previous == null ? "00" : previous;
        });
        int port = SocketServerManagerTest.freePort();
        SocketConfigItem item = Example.item(SocketTypeEnum.MODBUS_TCP, port, "previous", EncodeTypeEnum.HEX);
        item.setIdleSeconds(idleSeconds);
        SocketServerManager.start(List.of(item));
        Socket socket = new Socket("127.0.0.1", port);
        socket.setSoTimeout(5000);
        return socket;
    }

    private static String read(InputStream in, int length) throws Exception {
        return HexFormat.of().formatHex(in.readNBytes(length));
    }

    @Test
    void answersRequestFramesWithTheLogicsReply() throws Exception {
        try (Socket socket = start(0)) {
            byte[] request = HexFormat.of().parseHex("0102000000061103000a0002");
            // Five bytes stop short of the six-byte MBAP header, so the decoder has to wait for
            // the rest before it emits a frame.
            socket.getOutputStream().write(request, 0, 5);
            Thread.sleep(100);
            socket.getOutputStream().write(request, 5, request.length - 5);
            // Reply: id 0102, protocol 0000 and length 0003, covering unit 11, function 03 and the
            // single data byte 00.
            assertEquals("010200000003110300", read(socket.getInputStream(), 9));
            socket.getOutputStream().write(HexFormat.of().parseHex("0103000000061103000b0001"));
            // The second request is answered with the first request's data, 000a0002, under the
            // new id 0103 with length 6.
            assertEquals("0103000000061103000a0002", read(socket.getInputStream(), 12));

            // By key: the channel's raw bytes go out through ClientManager.send.
            assertTrue(ClientManager.isExistChannel(channelId.get()));
            assertNotNull(ClientManager.getChannel(channelId.get()));
            ClientManager.send(channelId.get().asLongText(), "abcd");
            // With HEX encoding "abcd" arrives as the two bytes ab and cd, without a Modbus
            // header.
            assertEquals("abcd", read(socket.getInputStream(), 2));
        }
        // Polls up to 50 times at 100 ms, about 5 seconds, for channelInactive to remove the entry
        // after the socket closes.
        for (int i = 0; i < 50 && ClientManager.isExistChannel(channelId.get()); i++) {
            Thread.sleep(100);
        }
        assertFalse(ClientManager.isExistChannel(channelId.get()));
        ClientManager.send(channelId.get().asLongText(), "abcd");
        assertNull(ClientManager.getChannel(channelId.get()));
        // The logic's own scope once its entry is gone.
        ScopedValue.where(ClientManager.getChannelScopedValue(), channelId.get().asLongText()).run(() -> {
            assertNull(ClientManager.getConfig());
            // With no entry, writing global params stores nothing, so the read below gives null.
            ClientManager.setGlobalParams("previous", "00");
            assertNull(ClientManager.getGlobalParams("previous"));
        });
    }

    @Test
    void closesIdleConnection() throws Exception {
        try (Socket socket = start(1)) {
            socket.getOutputStream().write(HexFormat.of().parseHex("0001000000060103000a0002"));
            // The 9-byte reply is read first, so the channel has seen traffic before it goes idle.
            read(socket.getInputStream(), 9);
            long start = System.nanoTime();
            assertEquals(-1, socket.getInputStream().read());
            // With idleSeconds 1 the close must come no sooner than half a second after the reply.
            assertTrue(System.nanoTime() - start >= 500_000_000L);
        }
        Thread.sleep(200);
        assertFalse(ClientManager.isExistChannel(channelId.get()));
    }

    @Test
    void decoderCutsWholeFramesFromSplitAndJoinedBytes() {
        EmbeddedChannel channel = new EmbeddedChannel(new ModbusRequestDecoder());
        // First frame: id 0001 and length 4, covering unit ff, function 03 and data 0102; second:
        // id 0002 and length 2, covering unit 01 and function 03 with no data.
        byte[] bytes = HexFormat.of().parseHex("000100000004ff0301020002000000020103");
        // The first 16 bytes hold the whole first frame and only the six-byte header of the
        // second, so exactly one frame comes out.
        channel.writeInbound(Unpooled.wrappedBuffer(bytes, 0, 16));
        ModbusFrame first = channel.readInbound();
        assertEquals(1, first.transactionId());
        assertEquals((byte) 0xff, first.unitId());
        assertArrayEquals(new byte[]{1, 2}, first.data());
        assertNull(channel.readInbound());
        channel.writeInbound(Unpooled.wrappedBuffer(bytes, 16, 2));
        ModbusFrame second = channel.readInbound();
        assertEquals(2, second.transactionId());
        assertEquals(3, second.functionCode());
        assertEquals(0, second.data().length);
    }
}
