/*
 * Stand-in for the messaging service's server, which can't be had here: a token service over HTTP
 * and a frontend over TCP that speaks the message module's frames, on 127.0.0.1. It issues
 * tokens, checks BIND, routes messages between the users bound to it and keeps what an offline
 * user has not pulled. Settings: stub.host, stub.tokenPort, stub.frontendPort (system properties).
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.xiaomi.message.client.PacketCodec;
import com.xiaomi.mimc.proto.MimcProto.Packet;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class StubServer {
    /** What the token service issued for one account; BIND is checked against the newest. */
    static class Account {
        final long appId;
        final String appAccount;
        final long uuid;
        String token;
        String securityKey;

        Account(long appId, String appAccount, long uuid) {
            this.appId = appId;
            this.appAccount = appAccount;
            this.uuid = uuid;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    final String host;
    private int tokenPort;
    private int frontendPort;
    final Map<String, Account> accounts = new HashMap<>();
    final Map<Long, Account> accountsByUuid = new HashMap<>();
    final List<FrontendHandler.Session> sessions = new ArrayList<>();
    /** Messages that reached no bound session of their account ("appId/appAccount"), kept until it pulls. */
    final Map<String, List<Packet>> kept = new HashMap<>();
    final AtomicLong sequences = new AtomicLong();
    public final AtomicInteger keepalives = new AtomicInteger();
    private final AtomicLong uuids = new AtomicLong(10000);
    private final ChannelGroup channels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
    private HttpServer tokenServer;
    private NioEventLoopGroup group;

    public StubServer(String host, int tokenPort, int frontendPort) {
        this.host = host;
        this.tokenPort = tokenPort;
        this.frontendPort = frontendPort;
    }

    /** Listens on the ports given, or on free ones for port 0; a restart keeps the ports and the accounts. */
    public void start() throws Exception {
        tokenServer = HttpServer.create(new InetSocketAddress(host, tokenPort), 0);
        tokenServer.createContext("/token", this::issueToken);
        tokenServer.start();
        tokenPort = tokenServer.getAddress().getPort();
        group = new NioEventLoopGroup();
        Channel server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel channel) {
                        channels.add(channel);
                        channel.pipeline().addLast(new PacketCodec(), new FrontendHandler(StubServer.this));
                    }
                }).bind(host, frontendPort).sync().channel();
        channels.add(server);
        frontendPort = ((InetSocketAddress) server.localAddress()).getPort();
    }

    /** Closes the listeners and every client connection. */
    public void stop() throws InterruptedException {
        tokenServer.stop(0);
        channels.close().await();
        group.shutdownGracefully().await();
    }

    public int getTokenPort() {
        return tokenPort;
    }

    public int getFrontendPort() {
        return frontendPort;
    }

    static String random() {
        return Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36) + Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36);
    }

    /** GET /token?appId=..&appAccount=..: one uuid per account, a fresh token and security key each time. */
    private void issueToken(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String body;
        String appAccount = query.get("appAccount");
        long appId;
        try {
            appId = Long.parseLong(query.get("appId"));
        } catch (NumberFormatException e) {
            appId = -1;
        }
        if (appId < 0 || appAccount == null || appAccount.isEmpty()) {
            body = "{\"code\":400,\"message\":\"appId and appAccount are required\"}";
        } else {
            synchronized (this) {
                String key = appId + "/" + appAccount;
                Account account = accounts.get(key);
                if (account == null) {
                    account = new Account(appId, appAccount, uuids.incrementAndGet());
                    accounts.put(key, account);
                    accountsByUuid.put(account.uuid, account);
                }
                account.token = UUID.randomUUID().toString();
                account.securityKey = random();
                body = String.format("{\"code\":200,\"data\":{\"appPackage\":\"app.%d\",\"miChid\":9,"
                        + "\"miUserId\":\"%d\",\"miUserSecurityKey\":\"%s\",\"token\":\"%s\"}}",
                        appId, account.uuid, account.securityKey, account.token);
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(System.getProperty("stub.host", "127.0.0.1"),
                Integer.getInteger("stub.tokenPort", 8090), Integer.getInteger("stub.frontendPort", 8091));
        server.start();
        System.out.printf("stub server: token service http://%s:%d/token, frontend %s:%d%n",
                server.host, server.getTokenPort(), server.host, server.getFrontendPort());
    }
}
