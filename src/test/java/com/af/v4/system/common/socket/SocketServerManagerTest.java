/*
 * Tests that starting the socket server manager binds every port listed in a UDP config and in a
 * Modbus TCP config, and that destroy releases all of them. The helper freePort is shared with
 * UdpServerTest and picks port numbers for the servers to bind.
 */
package com.af.v4.system.common.socket;

import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.enums.EncodeTypeEnum;
import com.af.v4.system.common.socket.enums.SocketTypeEnum;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;

class SocketServerManagerTest {

    static int freePort() throws Exception {
        // Opening a UDP socket on the same number makes sure the port is free for both protocols;
        // both sockets close before the number is returned.
        try (ServerSocket socket = new ServerSocket(0); DatagramSocket datagramSocket = new DatagramSocket(socket.getLocalPort())) {
            return socket.getLocalPort();
        }
    }

    @AfterEach
    void destroy() {
        SocketServerManager.destroy();
    }

    @Test
    void bindsEveryListedPortAndDestroyFreesThem() throws Exception {
        List<Integer> udpPorts = List.of(freePort(), freePort());
        List<Integer> tcpPorts = List.of(freePort(), freePort());
        SocketConfigItem udp = Example.item(SocketTypeEnum.UDP, 0, "none", EncodeTypeEnum.STRING);
        udp.setPorts(udpPorts);
        SocketConfigItem tcp = Example.item(SocketTypeEnum.MODBUS_TCP, 0, "none", EncodeTypeEnum.HEX);
        tcp.setPorts(tcpPorts);
        SocketServerManager.start(List.of(udp, tcp));
        for (int port : tcpPorts) {
            // The connection succeeds only if a server is listening on that TCP port.
            new Socket("127.0.0.1", port).close();
        }
        for (int port : udpPorts) {
            // Binding fails while the server holds the UDP port.
            assertThrows(SocketException.class, () -> new DatagramSocket(port).close());
        }

        // Destroying here, ahead of the @AfterEach call, lets the rebinding below prove the ports
        // were released.
        SocketServerManager.destroy();
        for (int port : tcpPorts) {
            new ServerSocket(port).close();
        }
        for (int port : udpPorts) {
            new DatagramSocket(port).close();
        }
    }
}
