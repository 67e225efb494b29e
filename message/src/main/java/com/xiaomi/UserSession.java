/*
 * Holds one user's identity (chid, uuid, resource), credentials and attributes on a shared
 * Connection, and turns that user's actions into BIND, SECMSG and UBND packets. The constructor
 * registers the session with its connection, which later routes incoming packets back to it by the
 * same three identity values. login waits for the connection handshake and then sends BIND. The
 * status becomes Online only when ConnectionHandler processes the BIND response, and send and
 * logout refuse to run until then. Each outgoing method builds its header through PacketFactory
 * and picks a V5 or V6 packet from the connection's protocol version.
 */
package com.xiaomi;

import com.xiaomi.message.client.Connection;
import com.xiaomi.message.common.PacketFactory;
import com.xiaomi.message.common.Constants.OnlineStatus;
import com.xiaomi.message.common.Constants.ProtocolVersion;
import com.xiaomi.message.handler.MessageHandler;
import com.xiaomi.message.handler.OnlineStatusHandler;
import com.xiaomi.message.packet.PacketV5;
import com.xiaomi.message.packet.PacketV6;
import com.xiaomi.mimc.javasdk.log.LoggerContainer;

import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class UserSession {
    LoggerContainer loggerContainer = LoggerContainer.instance();

    /**
     * Stored as an int although the constructors take a short; Connection.getUser lookups use this
     * int value.
     */
    protected int chid;
    protected long uuid;
    protected String resource;
    /**
     * Read by Connection.pingTick, which calls login again on each tick while this session isn't
     * Online.
     */
    protected boolean autoRelogin;
    // bind info
    protected OnlineStatus status;
    /**
     * securityKey and token start as empty strings rather than null until their setters are
     * called.
     */
    protected String securityKey = "";
    protected String token = "";
    /**
     * TreeMap keeps keys sorted, so formatAttrs output has a stable key order.
     */
    protected Map<String, String> clientAttrs = new TreeMap<>();
    protected Map<String, String> cloudAttrs = new TreeMap<>();

    protected Connection connection;
    protected MessageHandler messageHandler;
    protected OnlineStatusHandler handler;

    public UserSession(short chid, long uuid, String resource,
                       Connection connection){
        this(chid, uuid, resource, connection, false);
    }
    public UserSession(short chid, long uuid, String resource,
                       Connection connection, boolean autoRelogin) {
        this.chid = chid;
        this.uuid = uuid;
        this.resource = resource;
        this.autoRelogin = autoRelogin;
        this.status = OnlineStatus.Offline;
        this.connection = connection;
        // Registration happens at construction, keyed by chid-uuid-resource. A later session with
        // the same three values replaces this one in the connection's map. The resource must be
        // non-null because the key trims it.
        connection.addUser(this);
    }

    /*
    * wait connection state change
    *    NOT_CONNECTED
    *    SOCK_CONNECTED
    *    HANDSHAKE_CONNECTED
    * */
    public boolean login() throws Exception {
        // 2000/5 gives 400 polls of 5 ms, so roughly two seconds plus sleep overshoot for the
        // handshake. The loop exits early once HANDSHAKE_CONNECTED is seen.
        int MAX_WAIT_MS = 2000;
        int PER_WAIT_MS = 5;
        for (int i=0; i<MAX_WAIT_MS/PER_WAIT_MS && connection.getState() != Connection.State.HANDSHAKE_CONNECTED; i++) {
            Thread.sleep(PER_WAIT_MS);
        }
        // Checked again after the loop, because the loop also ends when the 400 polls run out.
        if (connection.getState() != Connection.State.HANDSHAKE_CONNECTED) {
            loggerContainer.error("SendPacket, Bind, Fail4NotConnected, chid:{}, uuid:{}", chid, uuid);
            return false;
        }
        if (connection.getProtoVersion() == ProtocolVersion.V5) {
            PacketV5 packet = new PacketV5();
            ims.ImsProto.Header header = PacketFactory.createHeader(this, "BIND");
            packet.setHeader(header);
            // The BIND body is built from the header and this session's fields.
            ims.ImsProto.BindRequest bind = PacketFactory.createBindRequest(header, this);
            packet.setBody(bind.toByteArray());

            this.connection.send(packet);
            loggerContainer.info("SendPacket, {}, {}, header:{}, packet:{}",
                    this.connection.getProtoVersion(), header.getCmd(), header, packet);
            // True only means the BIND was handed to the connection; the outcome arrives later as
            // a BIND response in ConnectionHandler, which sets the status.
            return true;
        } else if (connection.getProtoVersion() == ProtocolVersion.V6) {
            PacketV6 packet = new PacketV6();
            ims.ImsProto.Header header = PacketFactory.createHeader(this, "BIND");
            packet.setHeader(header);
            ims.ImsProto.BindRequest bind = PacketFactory.createBindRequest(header, this);
            packet.setBody(bind.toByteArray());

            this.connection.send(packet);
            loggerContainer.info("SendPacket, {}, {}, header:{}, packet:{}",
                    this.connection.getProtoVersion(), header.getCmd(), header, packet);
            return true;
        } else {
            // Unknown protocol version: nothing is sent.
            return false;
        }
    }

    public boolean send(String msgId, byte[] payload) {
        // Only an Online session may send, and only the BIND response handler sets Online.
        if (this.status != OnlineStatus.Online) {
            loggerContainer.warn("SendPacket, {}, Fail4NotOnline, chid:{}, uuid:{}", "UBND", chid, uuid);
            return false;
        }
        // A null or empty msgId or payload is rejected before any packet is built.
        if (StringUtils.isEmpty(msgId) || ArrayUtils.isEmpty(payload)) {
            loggerContainer.warn("SendPacket, {}, Fail4InvalidInput, msgId:{}, rawData:{}", "UBND", chid, payload);
            return false;
        }
        if (this.connection.getProtoVersion() == ProtocolVersion.V5) {
            PacketV5 packet = new PacketV5();
            // The msgId goes into the SECMSG header, and the payload is used unchanged as the
            // body.
            ims.ImsProto.Header header = PacketFactory.createHeader(this, "SECMSG", 1, msgId);
            packet.setHeader(header);
            packet.setBody(payload);

            this.connection.send(packet);
            loggerContainer.info("SendPacket, {}, {}, header:{}, packet:{}",
                    this.connection.getProtoVersion(), header.getCmd(), header, packet);
            return true;
        } else if (this.connection.getProtoVersion() == ProtocolVersion.V6) {
            PacketV6 packet = new PacketV6();
            ims.ImsProto.Header header = PacketFactory.createHeader(this, "SECMSG", 1, msgId);
            packet.setHeader(header);
            packet.setBody(payload);

            this.connection.send(packet);
            loggerContainer.info("SendPacket, {}, {}, header:{}, packet:{}",
                    this.connection.getProtoVersion(), header.getCmd(), header, packet);
            return true;
        } else {
            loggerContainer.warn("SendPacket, UnknownVersion, version: {}, msgId:{}", this.connection.getProtoVersion(), msgId);
            return false;
        }
    }

    public boolean logout() {
        // logout doesn't change status here; it stays Online until a later response or a
        // disconnect changes it.
        if (this.status != OnlineStatus.Online) {
            loggerContainer.warn("SendPacket, {}, Fail4NotOnline, chid:{}, uuid:{}", "UBND", chid, uuid);
            return false;
        }
        // UBND carries only a header, so the header is built once before the version branch and no
        // body is set.
        ims.ImsProto.Header header = PacketFactory.createHeader(this, "UBND");
        if (this.connection.getProtoVersion() == ProtocolVersion.V5) {
            PacketV5 packet = new PacketV5();
            packet.setHeader(header);

            this.connection.send(packet);
            loggerContainer.info("SendPacket, {}, {}, header:{}, packet:{}",
                    this.connection.getProtoVersion(), header.getCmd(), header, packet);
            return true;
        } else if (this.connection.getProtoVersion() == ProtocolVersion.V6) {
            PacketV6 packet = new PacketV6();
            packet.setHeader(header);

            this.connection.send(packet);
            loggerContainer.info("SendPacket, {}, {}, header:{}, packet:{}",
                    this.connection.getProtoVersion(), header.getCmd(), header, packet);
            return true;
        } else {
            return false;
        }
    }

    public void setMessageHandler(MessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    public void setHandler(OnlineStatusHandler handler) {
        this.handler = handler;
    }

    public OnlineStatusHandler getHandler() { return this.handler; }

    public OnlineStatus getStatus() {
        return status;
    }

    /**
     * Called by ConnectionHandler on BIND, KICK and disconnect; it doesn't notify the
     * OnlineStatusHandler itself.
     */
    public void setStatus(OnlineStatus status) {
        loggerContainer.info("uuid:{} set setOnlineStatus {}", this.uuid, status);
        this.status = status;
    }

    public int getChid() {
        return chid;
    }

    public void setChid(int chid) {
        this.chid = chid;
    }

    public long getUuid() {
        return uuid;
    }

    public void setUuid(long uuid) {
        this.uuid = uuid;
    }

    public String resource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getSecurityKey() {
        return securityKey;
    }

    public void setSecurityKey(String securityKey) {
        this.securityKey = securityKey;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Joins entries as key:value separated by commas, so {a=1, b=2} gives "a:1,b:2". A null or
     * empty map gives "". The trailing comma is cut only when at least one entry was written,
     * since each entry adds at least two characters.
     */
    public static String formatAttrs(Map<String, String> kvs) {
        if (kvs == null) return "";
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> kv: kvs.entrySet()) {
            s.append(String.format("%s:%s,", kv.getKey(), kv.getValue()));
        }
        if (s.length() > 1) s.setLength(s.length() - 1);
        return s.toString();
    }
    public String getClientAttrs() {
        return formatAttrs(this.clientAttrs);
    }
    public String getCloudAttrs() {
        return formatAttrs(this.cloudAttrs);
    }
    /**
     * Putting an existing key replaces its value.
     */
    public void addClientAttr(String key, String value) {
        this.clientAttrs.put(key, value);
    }
    public void addCloudAttr(String key, String value) {
        this.cloudAttrs.put(key, value);
    }

    public Connection getConnection() {
        return this.connection;
    }
    public MessageHandler getMessageHandler() {
        return messageHandler;
    }
    public boolean isAutoRelogin() {
        return autoRelogin;
    }
}
