/*
 * Tests the UDP server through real datagrams on the loopback address. Each test registers a named
 * logic lambda, starts the manager with one UDP config on a free port, then sends datagrams and
 * reads replies. The tests cover decoding by encode type, replies that produce no datagram,
 * per-sender global params, delayed sends and the debug logging handler. The port field links
 * start to send, and @AfterEach destroys the manager so that each test starts a fresh server.
 */
package com.af.v4.system.common.socket;

import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.client.ClientManager;
import com.af.v4.system.common.socket.enums.EncodeTypeEnum;
import com.af.v4.system.common.socket.enums.SocketTypeEnum;

import io.netty.handler.logging.LoggingHandler;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UdpServerTest {

    private int port;

    @AfterEach
    void destroy() {
        SocketServerManager.destroy();
    }

    /**
     * Must run before send, which uses the stored port; the 3 second timeout makes a missing reply
     * fail the test instead of hanging it.
     */
    private DatagramSocket start(String logicName, EncodeTypeEnum encodeType, Boolean debugLogging) throws Exception {
        port = SocketServerManagerTest.freePort();
        SocketConfigItem item = Example.item(SocketTypeEnum.UDP, port, logicName, encodeType);
        item.setDebugLogging(debugLogging);
        SocketServerManager.start(List.of(item));
        DatagramSocket socket = new DatagramSocket();
        socket.setSoTimeout(3000);
        return socket;
    }

    private void send(DatagramSocket socket, String message) throws Exception {
        // The string length is used as the byte count, which matches for the ASCII messages used
        // here.
        socket.send(new DatagramPacket(message.getBytes(), message.length(), InetAddress.getLoopbackAddress(), port));
    }

    private String exchange(DatagramSocket socket, String message) throws Exception {
        send(socket, message);
        // Replies longer than 512 bytes would be cut off; getLength below gives the real size.
        DatagramPacket reply = new DatagramPacket(new byte[512], 512);
        socket.receive(reply);
        return new String(reply.getData(), 0, reply.getLength());
    }

    /**
     * Each row gives the text the logic sees for the datagram "hi": for HEX, the bytes h and i
     * give 6869, and HEX_BASE64 gives the hex of the Base64 text aGk=. Echoing that text back must
     * yield "hi", so the reply is encoded the same way.
     */
    @ParameterizedTest
    @CsvSource({"HEX, 6869", "BASE64, aGk=", "HEX_BASE64, 61476b3d", "STRING, hi"})
    void decodesDatagramForLogicAndEncodesReplyTheSameWay(EncodeTypeEnum encodeType, String text) throws Exception {
        AtomicReference<String> received = new AtomicReference<>();
        SocketServerManager.registerLogic("echo", params -> {
            received.set(params.getString("data"));
            return params.getString("data");
        });
        try (DatagramSocket socket = start("echo", encodeType, false)) {
            assertEquals("hi", exchange(socket, "hi"));
            assertEquals(text, received.get());
        }
    }

    @Test
    void nullOkAndHexOkRepliesSendNothing() throws Exception {
        SocketServerManager.registerLogic("silent", params -> switch (params.getString("data")) {
            case "null" -> null;
            case "ok" -> "ok";
            case "hex" -> "6f6b";
            default -> "reply";
        });
        try (DatagramSocket socket = start("silent", EncodeTypeEnum.STRING, false)) {
            for (String message : List.of("null", "ok", "hex")) {
                send(socket, message);
            }
            // Replies arrive in order here, so getting "reply" first shows that the null, "ok" and
            // hex-ok results sent no datagram.
            assertEquals("reply", exchange(socket, "x"));
        }
    }

    @Test
    void globalParamsAreKeptPerSenderAndDelayedSendReachesIt() throws Exception {
        AtomicReference<Object> loggingHandler = new AtomicReference<>();
        SocketServerManager.registerLogic("count", params -> {
            // Records whether the current channel's pipeline holds a LoggingHandler while the
            // datagram is being handled.
            loggingHandler.set(ClientManager.getChannelData().channel().pipeline().get(LoggingHandler.class));
            if (params.getString("data").equals("later")) {
                // Returning null sends no immediate reply, so the next datagram the sender
                // receives is the delayed "late".
                ClientManager.delayedSend("late", 300);
                return null;
            }
            // A sender with no count yet gets 1. Two "a" datagrams from the first socket give 1,
            // then 2. The second socket has its own source port and so starts at 1.
            int count = ClientManager.getGlobalParams("count") instanceof Integer n ? n + 1 : 1;
            ClientManager.setGlobalParams("count", count);
            return ClientManager.getConfig().getLogicName() + count;
        });
        try (DatagramSocket first = start("count", EncodeTypeEnum.STRING, true); DatagramSocket second = new DatagramSocket()) {
            second.setSoTimeout(3000);
            assertEquals("count1", exchange(first, "a"));
            assertEquals("count2", exchange(first, "a"));
            assertEquals("count1", exchange(second, "b"));
            long sent = System.nanoTime();
            assertEquals("late", exchange(first, "later"));
            // The gap must be at least 300,000,000 ns, which is the 300 ms delay.
            assertTrue(System.nanoTime() - sent >= 300_000_000L);
            assertTrue(loggingHandler.get() != null, "debug logging adds the LoggingHandler");
        }
    }
}
