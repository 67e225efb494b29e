/*
 * Owns the Netty client socket, the handshake state and session key, and the device fields sent in
 * the CONN request. ConnectionHandler drives the state: it sets SOCK_CONNECTED on activation,
 * HANDSHAKE_CONNECTED with the challenge, and NOT_CONNECTED on error or close. With ping enabled,
 * a timer calls pingTick every 500 ms to reconnect, log auto-relogin sessions in again and send a
 * V6 keepalive. ConnectionHandler looks sessions up here to route incoming packets.
 */
package com.xiaomi.message.client;

import com.xiaomi.UserSession;
import com.xiaomi.message.cipher.CipherUtil;
import com.xiaomi.message.common.Constants.OnlineStatus;
import com.xiaomi.message.common.Constants.ProtocolVersion;
import com.xiaomi.message.frontend.DefaultFrontend;
import com.xiaomi.message.frontend.Frontend;
import com.xiaomi.message.packet.PacketV5;
import com.xiaomi.message.packet.PacketV6;
import com.xiaomi.mimc.javasdk.log.LoggerContainer;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One socket shared by many UserSessions keyed "chid-uuid-resource". State moves from
 * NOT_CONNECTED to SOCK_CONNECTED when the socket becomes active, and to HANDSHAKE_CONNECTED when
 * the CONN response arrives. Nothing can be sent before that last step.
 */
public class Connection {
    LoggerContainer loggerContainer = LoggerContainer.instance();

    public enum State {
        NOT_CONNECTED,
        SOCK_CONNECTED,
        HANDSHAKE_CONNECTED;

        public static Connection.State[] all() {
            return values().clone();
        }

        /**
         * Enum.valueOf throws IllegalArgumentException for a name that matches no constant.
         */
        public static Connection.State fromName(String name) {
            return Enum.valueOf(Connection.State.class, name);
        }
    }
    private State state;
    /**
     * Null until setChallenge runs on the CONN response; replaced on each new handshake.
     */
    private byte[] sessionKey = null;
    private String challenge;
    /**
     * Fixed at construction. It picks V5 or V6 packets in every send path and in the CONN request.
     */
    private ProtocolVersion protoVersion;

    // Routing Info
    private Frontend frontend;

    // Long Connection Info
    private String host;
    private int port;
    private Channel channel;
    /**
     * Rebuilt on every connect call.
     */
    private Bootstrap bootstrap;
    // one event loop group serves every connect of this Connection
    private final NioEventLoopGroup group = new NioEventLoopGroup();

    // users under Connection
    private Map<String, UserSession> users;

    // Connection Info
    private String connpt = "";
    /**
     * Device fields default to empty strings, and andver to 0. ConnectionHandler puts them in the
     * CONN request, so they must be set before connect; udid is also read by setChallenge.
     */
    private String model = "";
    private String os = "";
    private String udid = "";
    private String sdk = "";
    private String locale = "";
    private int andver = 0;

    /**
     * Null when ping is false; no automatic reconnect or relogin happens then.
     */
    private Timer pingTimer;
    private long lastPingTime;

    public Connection(ProtocolVersion binProtoVersion) {
        this(binProtoVersion, false);
    }
    public Connection(ProtocolVersion binProtoVersion, boolean ping) {
        // the timer thread reads the sessions while application threads add them
        this.users = new ConcurrentHashMap<String, UserSession>();
        this.protoVersion = binProtoVersion;
        this.state = State.NOT_CONNECTED;
        this.frontend = new DefaultFrontend();
        // Without ping, the caller must call connect itself.
        if (!ping) return;
        this.lastPingTime = System.currentTimeMillis();
        this.pingTimer = new Timer();
        // The first tick runs after 500 ms, then every 500 ms on the Timer's own thread.
        this.pingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                pingTick();
            }
        }, 500, 500);
    }

    /**
     * On each tick, NOT_CONNECTED starts a blocking connect and SOCK_CONNECTED waits for the CONN
     * response. HANDSHAKE_CONNECTED logs sessions in again and sends the periodic ping.
     */
    public void pingTick() {
        loggerContainer.debug(".....ping_timer.....");
        if (this.state == State.NOT_CONNECTED) {
            this.connect();
        } else if (this.state == State.SOCK_CONNECTED) {
            // waitting for handshake
        } else {
            for (UserSession user : this.getUsers().values()) {
                try {
                    // Sessions without autoRelogin, or already Online, are skipped. The rest get a
                    // BIND on every tick until a BIND response marks them Online.
                    if (!user.isAutoRelogin()) {
                        loggerContainer.debug(".....ping_timer.....user:{}, autoLogin:{}",
                                user.getUuid(), user.isAutoRelogin());
                        continue;
                    }
                    if (user.getStatus() == OnlineStatus.Online) {
                        loggerContainer.debug(".....ping_timer.....user:{}, OnlineStatus:{}",
                                user.getUuid(), user.getStatus());
                        continue;
                    }
                    loggerContainer.debug(".....ping_timer.....user:{}, login", user.getUuid());
                    user.login();
                } catch (Exception e) {
                    loggerContainer.warn("RELOGIN, fail, chid:{}, uuid:{}, resource:{}, exception:{}",
                            user.getChid(), user.getUuid(), user.resource(), e);
                }
            }
            long nowMs = System.currentTimeMillis();
            // Pings go out at most every 15000 ms. With the last ping at t=0, ticks up to t=14.5 s
            // return here and the tick at t=15 s goes on.
            if (nowMs - this.lastPingTime < 15000) {
                // not ping period
                return;
            }
            // Only V6 gets a keepalive, an empty PacketV6 with no header or body set. lastPingTime
            // still advances under V5, so V5 just skips each period.
            if (protoVersion == ProtocolVersion.V6) {
                PacketV6 ping = new PacketV6();
                this.send(ping);
            }
            this.lastPingTime = nowMs;
        }
    }

    public void addUser(UserSession user) {
        // userKey trims the resource, so " web" and "web" map to the same entry; a null resource
        // throws.
        this.users.put(userKey(user.getChid(), user.getUuid(), user.resource()), user);
    }

    public UserSession getUser(int chid, long uuid, String resource) {
        return this.users.get(userKey(chid, uuid, resource));
    }

    protected Map<String, UserSession> getUsers() {
        return this.users;
    }

    public boolean connect() {
        // The frontend picks the host and port for each attempt.
        Frontend.FrontendPeer peer = this.frontend.getPeer();
        try {
            this.bootstrap = new Bootstrap();
            this.bootstrap = this.bootstrap
                    .group(this.group)
                    .channel(NioSocketChannel.class) //非阻塞模式
                    .handler(new ConnectionInitializer(this));
            // set before connecting: the CONN that channelActive sends names them
            this.host = peer.host;
            this.port = peer.port;
            // sync blocks the caller until the connect finishes; during pingTick that caller is
            // the timer thread. A failure is thrown here and caught below.
            ChannelFuture future = this.bootstrap.connect(peer.host, peer.port).sync();
            this.channel = future.channel();
            // ConnectionHandler sets SOCK_CONNECTED and sends CONN once the channel is active, so the
            // CONN response can't be overtaken here.
            loggerContainer.info("Connection, success, fe: {}-{}", peer.host, peer.port);
        } catch (Exception e)  {
            loggerContainer.warn("Connection, failure, fe: {}-{}, Exception:", peer.host, peer.port, e);
            // The state is not changed here, so under ping the next tick tries again.
            return false;
        }
        return true;
    }

    /**
     * chid 1, uuid 42 and resource " web " give "1-42-web".
     */
    private String userKey(int chid, long uuid, String resource) {
        return String.format("%s-%s-%s", chid, uuid, resource.trim());
    }

    public boolean send(PacketV5 packet) {
        // Writes are refused until the handshake finishes, and again after a disconnect resets the
        // state.
        if (state != State.HANDSHAKE_CONNECTED) {
            return false;
        }
        // The write is asynchronous: true means the packet was queued, and a failed write is only
        // logged in the listener.
        ChannelFuture future = this.channel.writeAndFlush(packet);
        future.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                if (!future.isSuccess()) {
                    loggerContainer.error("writeAndFlush failed");
                }
            }
        });
        return true;
    }

    public ProtocolVersion getProtoVersion() { return this.protoVersion; }

    public byte[] getSessionKey() {
        return this.sessionKey;
    }

    public State getState() {
        return this.state;
    }

    public void setState(State connState) {
        this.state = connState;
    }

    public String getChallenge() {
        return this.challenge;
    }

    /**
     * The key is the second half of udid followed by the second half of challenge: udid "abcdef"
     * and challenge "123456" give "def456". Each substring starts at length/2, so an odd length of
     * 5 keeps the last 3 characters. A null challenge throws.
     */
    public void setChallenge(String challenge) {
        this.challenge = challenge;
        String key = this.udid.substring(this.udid.length()/2, this.udid.length()) +
                challenge.substring(challenge.length()/2, challenge.length());
        this.sessionKey = CipherUtil.encrypt(challenge.getBytes(), key.getBytes());
    }

    public String getConnpt() {
        return connpt;
    }

    public void setConnpt(String connpt) {
        this.connpt = connpt;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public String getSdk() {
        return sdk;
    }

    public void setSdk(String sdk) {
        this.sdk = sdk;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public int getAndver() {
        return andver;
    }

    public void setAndver(int andVer) {
        this.andver = andVer;
    }

    /**
     * Takes effect on the next connect.
     */
    public void setFrontend(Frontend fetcher) {
        this.frontend = fetcher;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
