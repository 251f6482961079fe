/*
 * Registers three named logic functions, starts one UDP and one Modbus-TCP server, and connects a
 * Modbus client that polls the local Modbus server, whose responses reach modbusPoll. Logic is
 * registered before start, because runLogic logs and drops data for a name it cannot find. The
 * shutdown hook stops the client before the servers.
 */
package com.af.v4.system.common.socket;

import com.af.v4.system.common.socket.config.ClientEvent;
import com.af.v4.system.common.socket.config.SocketClientConfigItem;
import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.client.modbus.ModBusClient;
import com.af.v4.system.common.socket.enums.EncodeTypeEnum;
import com.af.v4.system.common.socket.enums.SocketTypeEnum;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A UDP server on 9001 that answers text in upper case, a Modbus-TCP server on 9502 whose holding
 * register n holds n * 10, and a Modbus client that polls that server.
 */
public class Example {

    private static final Logger LOGGER = LoggerFactory.getLogger(Example.class);

    public static void main(String[] args) {
        SocketServerManager.registerLogic("udpUpper", params -> {
            LOGGER.info("UDP 收到 {}", params);
            return params.getString("data").toUpperCase();
        });
        SocketServerManager.registerLogic("modbusRegisters", params -> {
            // Function 3: the data is the first register and the count, two bytes each.
            int first = Integer.parseInt(params.getString("data").substring(0, 4), 16);
            int count = Integer.parseInt(params.getString("data").substring(4, 8), 16);
            // The reply is a byte count followed by the registers, e.g. first 10 and count 2 give
            // "04", "0064" and "006e".
            StringBuilder reply = new StringBuilder("%02x".formatted(count * 2));
            for (int i = 0; i < count; i++) {
                reply.append("%04x".formatted((first + i) * 10));
            }
            LOGGER.info("Modbus 收到 {}，回复 {}", params, reply);
            return reply.toString();
        });
        SocketServerManager.registerLogic("modbusPoll", params -> {
            LOGGER.info("寄存器 {} 起 {} 个：{}", params.get("address"), params.get("length"), params.get("data"));
            // For client responses the handler does not use the return value.
            return null;
        });
        SocketServerManager.start(List.of(
                item(SocketTypeEnum.UDP, 9001, "udpUpper", EncodeTypeEnum.STRING),
                item(SocketTypeEnum.MODBUS_TCP, 9502, "modbusRegisters", EncodeTypeEnum.HEX)));

        SocketClientConfigItem client = new SocketClientConfigItem();
        client.setName("poller");
        client.setAddress("127.0.0.1:9502");
        client.setLogicName("modbusPoll");
        client.setEncodeType(EncodeTypeEnum.HEX);
        // Reads two registers from 0 every 5 seconds and one register at 100 every 10 seconds.
        client.setEvents(List.of(event(0, 2, 5), event(100, 1, 10)));
        ModBusClient modBusClient = new ModBusClient();
        modBusClient.run(client);

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            modBusClient.destroy();
            SocketServerManager.destroy();
        }));
    }

    /**
     * Builds a server item with a single port; idleSeconds and debugLogging stay null.
     */
    static SocketConfigItem item(SocketTypeEnum type, int port, String logicName, EncodeTypeEnum encodeType) {
        SocketConfigItem item = new SocketConfigItem();
        item.setName(type.getValue() + "-" + port);
        item.setType(type);
        item.setPorts(List.of(port));
        item.setLogicName(logicName);
        item.setEncodeType(encodeType);
        return item;
    }

    static ClientEvent event(int address, int length, int time) {
        ClientEvent event = new ClientEvent();
        event.setAddress(address);
        event.setLength(length);
        event.setTime(time);
        return event;
    }
}
