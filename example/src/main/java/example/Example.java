/*
 * Runs two users against a stub server over the network and exits with status 0 only if three
 * messages were handled. Each User gets a token fetcher that reads its token over HTTP from the
 * stub's token port, and a frontend fetcher that points at the stub's frontend port; host and both
 * ports come from system properties. All handlers share the received counter. main waits on that
 * counter or on online state through await, which polls and returns either way, so a timeout shows
 * only in the final count.
 */
package example;

import com.xiaomi.message.frontend.Frontend;
import com.xiaomi.mimc.javasdk.data.MIMCGroupMessage;
import com.xiaomi.mimc.javasdk.data.MIMCMessage;
import com.xiaomi.mimc.javasdk.data.MIMCServerAck;
import com.xiaomi.mimc.javasdk.handler.MIMCMessageHandler;
import com.xiaomi.mimc.javasdk.user.User;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Two users against the stub server (settings stub.host, stub.tokenPort, stub.frontendPort): alice
 * writes to bob and to a topic, bob logs out, alice writes again, and bob pulls it after logging in.
 */
public class Example {
    /**
     * Falls back to the loopback address when stub.host is unset.
     */
    static final String HOST = System.getProperty("stub.host", "127.0.0.1");
    static final long APP_ID = 2882303761517669588L;
    /**
     * Direct and topic messages each add one; acks and timeouts add nothing.
     */
    static final AtomicInteger received = new AtomicInteger();

    static User user(final String account) throws Exception {
        User user = new User(APP_ID, account, () -> {
            // The URL carries the app id and the URL-encoded account, the response body is
            // returned as UTF-8 text, and the token port defaults to 8090.
            URL url = new URL(String.format("http://%s:%d/token?appId=%d&appAccount=%s", HOST,
                    Integer.getInteger("stub.tokenPort", 8090), APP_ID, URLEncoder.encode(account, "UTF-8")));
            try (InputStream in = url.openStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }, false, false);
        // The frontend peer is the stub host on stub.frontendPort, 8091 by default.
        user.registerFrontendPeerFetcher(() -> new Frontend.FrontendPeer(HOST, Integer.getInteger("stub.frontendPort", 8091)));
        // The reason is printed only when the user goes offline.
        user.registerOnlineStatusHandler((online, type, reason, desc) ->
                System.out.printf("[%s] online: %s %s%n", account, online, online ? "" : reason));
        user.registerMessageHandler(new MIMCMessageHandler() {
            public void handleMessage(List<MIMCMessage> messages) {
                for (MIMCMessage m : messages) {
                    received.incrementAndGet();
                    System.out.printf("[%s] message from %s: %s%n", account, m.getFromAccount(), new String(m.getPayload()));
                }
            }

            public void handleGroupMessage(List<MIMCGroupMessage> messages) {
                for (MIMCGroupMessage m : messages) {
                    received.incrementAndGet();
                    System.out.printf("[%s] topic %d message from %s: %s%n", account, m.getTopicId(),
                            m.getFromAccount(), new String(m.getPayload()));
                }
            }

            public void handleServerAck(MIMCServerAck ack) {
                System.out.printf("[%s] server ack %s, sequence %d%n", account, ack.getPacketId(), ack.getSequence());
            }

            public void handleSendMessageTimeout(MIMCMessage message) {
                System.out.printf("[%s] send timeout %s%n", account, message.getPacketId());
            }

            public void handleSendGroupMessageTimeout(MIMCGroupMessage message) {
                System.out.printf("[%s] topic send timeout %s%n", account, message.getPacketId());
            }
        });
        return user;
    }

    /**
     * Polls every 50 ms for at most 100 rounds, about five seconds, and returns without error
     * whether or not the condition held.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    public static void main(String[] args) throws Exception {
        User alice = user("alice");
        User bob = user("bob");
        alice.login();
        bob.login();
        // Both logins run at once; the wait ends when both are online or after about five seconds.
        await(() -> alice.isOnline() && bob.isOnline());

        alice.sendMessage("bob", "hello bob".getBytes());
        alice.sendGroupMessage(1L, "hello topic 1".getBytes());
        // The count reaches 2 once the direct message and the topic 1 message have both been
        // handled.
        await(() -> received.get() == 2);

        bob.logout();
        await(() -> !bob.isOnline());
        alice.sendMessage("bob", "kept while you were away".getBytes());
        // This message is sent while the receiving account is offline, and the 200 ms pause comes
        // before that account logs in again.
        Thread.sleep(200);

        bob.login();
        await(bob::isOnline);
        // After the new login, pull asks for what was sent in the meantime, which should bring the
        // count to 3.
        bob.pull();
        await(() -> received.get() == 3);
        System.out.println("messages delivered: " + received.get());
        // Status 0 only for exactly three, so a lost pull or a repeated delivery both fail the
        // run.
        System.exit(received.get() == 3 ? 0 : 1);
    }
}
