/*
 * Starts a Modbus-TCP server whose logic echoes each request's data, then runs clients that poll
 * it. The test checks that an item without events sends nothing and that each event is polled,
 * with its response carrying the event's address and length to the poll logic. It also checks that
 * destroy stops polling. Clients made by run are destroyed after each test together with the
 * servers.
 */
package com.af.v4.system.common.socket;

import com.af.v4.system.common.socket.config.ClientEvent;
import com.af.v4.system.common.socket.config.SocketClientConfigItem;
import com.af.v4.system.common.socket.core.client.modbus.ModBusClient;
import com.af.v4.system.common.socket.enums.EncodeTypeEnum;
import com.af.v4.system.common.socket.enums.SocketTypeEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class ModBusClientTest {

    private final List<ModBusClient> clients = new ArrayList<>();

    @AfterEach
    void destroy() {
        clients.forEach(ModBusClient::destroy);
        SocketServerManager.destroy();
    }

    /**
     * The client is tracked before run so it is still destroyed if run throws.
     */
    private void run(int port, List<ClientEvent> events) {
        SocketClientConfigItem item = new SocketClientConfigItem();
        item.setName("poller");
        item.setAddress("127.0.0.1:" + port);
        item.setLogicName("poll");
        item.setEncodeType(EncodeTypeEnum.HEX);
        item.setEvents(events);
        ModBusClient client = new ModBusClient();
        clients.add(client);
        client.run(item);
    }

    @Test
    void pollsEachEventAndHandsTheResponseToTheLogic() throws Exception {
        // The device echoes each request's data: the first register and the count.
        AtomicInteger requests = new AtomicInteger();
        SocketServerManager.registerLogic("device", params -> {
            requests.incrementAndGet();
            return params.getString("data");
        });
        BlockingQueue<JSONObject> responses = new LinkedBlockingQueue<>();
        // responses::add fits the logic type because add returns a boolean, which is boxed.
        SocketServerManager.registerLogic("poll", responses::add);
        int port = SocketServerManagerTest.freePort();
        SocketServerManager.start(List.of(Example.item(SocketTypeEnum.MODBUS_TCP, port, "device", EncodeTypeEnum.HEX)));

        run(port, List.of());
        // Waits past one 1-second period before checking that the server saw no request.
        Thread.sleep(1200);
        assertEquals(0, requests.get(), "an item with no events starts no polling");

        List<ClientEvent> events = List.of(Example.event(10, 2, 1), Example.event(300, 3, 1));
        run(port, events);
        int[] seen = new int[2];
        // Four responses are awaited, each within 5 seconds; both events poll every second, so
        // each address appears twice, e.g. address 10 with length 2 expects "000a0002".
        for (int i = 0; i < 4; i++) {
            JSONObject response = responses.poll(5, TimeUnit.SECONDS);
            assertNotNull(response);
            int address = response.getInt("address");
            assertEquals("%04x%04x".formatted(address, response.getInt("length")), response.getString("data"));
            seen[address == 10 ? 0 : 1]++;
        }
        assertEquals(2, seen[0]);
        assertEquals(2, seen[1]);

        // destroy stops the polling: the event gets no fresh transaction id after it.
        clients.forEach(ModBusClient::destroy);
        // The short pause lets a poll already under way settle before the id is sampled; the 1.5
        // seconds after it span more than one period.
        Thread.sleep(300);
        Short transactionId = events.get(0).getTransactionId();
        Thread.sleep(1500);
        assertEquals(transactionId, events.get(0).getTransactionId());
    }
}
