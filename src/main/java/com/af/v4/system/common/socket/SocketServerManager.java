/*
 * Keeps process-wide registries linking listening ports to their configuration items and items to
 * business logic by name. start builds one server per item from its type, maps each of the item's
 * ports to it, then runs it; channel handlers later resolve the item from a channel and call
 * runLogic with it. Logic is registered by name on its own, so it can be added before or after
 * start. destroy stops and forgets the servers and port mappings but keeps registered logic.
 */
package com.af.v4.system.common.socket;

import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.server.SocketServer;
import com.af.v4.system.common.socket.core.server.modbus.ModBusServer;
import com.af.v4.system.common.socket.core.server.udp.UdpServer;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务端管理类：按配置项启动服务端，登记业务逻辑
 */
public class SocketServerManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(SocketServerManager.class);

    private static final List<SocketServer<?, ?>> SERVERS = new CopyOnWriteArrayList<>();

    /**
     * Keyed by port; when two items list the same port, the later item started wins the mapping.
     */
    private static final Map<Integer, SocketConfigItem> CONFIG_ITEMS = new ConcurrentHashMap<>();

    private static final Map<String, Function<JSONObject, Object>> LOGICS = new ConcurrentHashMap<>();

    /**
     * The item whose ports are being bound. A UDP channel's initChannel runs before its bind, when
     * it has no local port yet.
     */
    private static volatile SocketConfigItem startingItem;

    /**
     * A second registration under the same name replaces the first.
     */
    public static void registerLogic(String logicName, Function<JSONObject, Object> logic) {
        LOGICS.put(logicName, logic);
    }

    /**
     * 按配置项类型启动服务端
     */
    public static synchronized void start(List<? extends SocketConfigItem> configItems) {
        configItems.forEach(item -> {
            // The switch has no default branch, so an item with a null type throws
            // NullPointerException before its ports are recorded.
            SocketServer<?, ?> server = switch (item.getType()) {
                case MODBUS_TCP -> new ModBusServer();
                case UDP -> new UdpServer();
            };
            item.getPorts().forEach(port -> CONFIG_ITEMS.put(port, item));
            SERVERS.add(server);
            // Cleared in finally so that, if run throws, later channels do not resolve to this
            // item.
            startingItem = item;
            try {
                server.run(item);
            } finally {
                startingItem = null;
            }
        });
    }

    public static Optional<SocketConfigItem> getConfigItemByChannel(Channel channel) {
        // A bound channel is resolved by its local port; only a channel without an inet local
        // address falls back to startingItem, which is null outside start.
        if (channel.localAddress() instanceof InetSocketAddress address) {
            return Optional.ofNullable(CONFIG_ITEMS.get(address.getPort()));
        }
        return Optional.ofNullable(startingItem);
    }

    /**
     * Runs the item's logic. The caller binds ClientManager's channel scoped value around it.
     */
    public static Object runLogic(SocketConfigItem configItem, JSONObject params) {
        Function<JSONObject, Object> logic = LOGICS.get(configItem.getLogicName());
        if (logic == null) {
            LOGGER.warn("未找到业务逻辑[{}]，丢弃数据：{}", configItem.getLogicName(), params);
            return null;
        }
        return logic.apply(params);
    }

    public static synchronized void destroy() {
        SERVERS.forEach(SocketServer::destroy);
        SERVERS.clear();
        CONFIG_ITEMS.clear();
    }
}
