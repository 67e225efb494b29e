/*
 * Serves as the application's handle on one MIMC login: it holds a profile of appId, account, uuid
 * and resource, the three registered callbacks and the login status. Login, logout, pull and sends
 * only check their preconditions and queue a MimcTask, which MimcManager.dispatchTask runs later;
 * results arrive through the callbacks. loginStatus is written by the manager's status handling
 * and by logout, and every send or pull needs STATUS_LOGIN_SUCCESS.
 */
package com.xiaomi.push.mimc;

import com.xiaomi.mimc.ChatPacket;
import com.xiaomi.mimc.GroupInfo;
import com.xiaomi.mimc.GroupPacket;
import com.xiaomi.mimc.Packet;
import com.xiaomi.mimc.Payload;
import com.xiaomi.mimc.UserInfo;

/**
 * MIMC客户端的instance. Client代表着一个XMPP资源.
 */
public final class User {
    /**
     * uuid stays 0 until the manager sets it from saved state or a token response, and the
     * resource is set when bindUser runs.
     */
    private UserInfo profile = new UserInfo();
    private String account;
    /**
     * Volatile, so a status written by the manager is seen by the threads that call the send
     * methods.
     */
    volatile int loginStatus;
    /**
     * Package-private so MimcManager reads them directly; all three are null on a user restored
     * from preferences.
     */
    MimcOnlineStatusListener statusListener;
    MimcMessageHandler messageHandler;
    MIMCTokenFetcher tokenFetcher;

    /**
     * 初始化函数
     *
     * @param appId   提供给开发者的应用唯一标识
     * @param account 用户账号,不能为空
     */
    public User(long appId, String account) {
        profile.setAppId(appId);
        profile.setAccount(account);
        this.account = account;
    }

    /**
     * 登录MIMC Server。异步请求登录，AppClient 会通过回调 MIMCTokenFetcher#fetchToken()来获取token。<br>
     * 必须现在完成 MimcOnlineStatusListener 和 MimcMessageHandler 的实现并且通过
     * User#registerOnlineStatusListener(MimcOnlineStatusListener handler) 和
     * User#registerMessageHandler(MimcMessageHandler handler) 注册.<br>
     *
     * @exception MimcException 当未注册所需的监听器时抛出
     */
    public void login() throws MimcException {
        // All three are required; login itself only queues task 1, and its outcome reaches the
        // status listener.
        if (statusListener == null) {
            throw new MimcException(MimcException.ERR_NOT_INITIALIZED, "Must set MimcOnlineStatusListener");
        }
        if (messageHandler == null) {
            throw new MimcException(MimcException.ERR_NOT_INITIALIZED, "Must set MimcMessageHandler");
        }
        if (tokenFetcher == null) {
            throw new MimcException(MimcException.ERR_NOT_INITIALIZED, "Must set MIMCTokenFetcher");
        }
        new MimcTask(1, this).enqueue();
    }

    MimcOnlineStatusListener getStatusListener() {
        return statusListener;
    }

    /**
     * 注册所有连接状态更新回调函数。
     *
     * @param statusListener {@link MimcOnlineStatusListener}
     */
    public void registerOnlineStatusListener(MimcOnlineStatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * 注册消息回调函数。
     *
     * @param handler {@link MimcMessageHandler}
     */
    public void registerMessageHandler(MimcMessageHandler handler) {
        this.messageHandler = handler;
    }

    /**
     * 注册token fetcher
     *
     * @param tokenFetcher {@link MIMCTokenFetcher}
     */
    public void registerTokenFetcher(MIMCTokenFetcher tokenFetcher) {
        this.tokenFetcher = tokenFetcher;
    }

    /**
     * 发送点对点消息，异步API，只适合单聊消息，不适合于群聊消息。
     *
     * @param toAccount 接收者账号
     * @param payload   消息内容
     * @exception MimcException 当User处于离线和payload大于10k
     * @return packetID {@link MIMCMessage}
     */
    public String sendMessage(String toAccount, byte[] payload) throws MimcException {
        if (loginStatus != MimcConstant.STATUS_LOGIN_SUCCESS) {
            throw new MimcException(MimcException.ERR_USER_NOT_LOGIN, "User is not login");
        }
        // A null payload throws NullPointerException here. A payload of exactly MAX_PACKET_SIZE
        // bytes is still accepted.
        if (payload.length > MimcConstant.MAX_PACKET_SIZE) {
            throw new MimcException(MimcException.ERR_SIZE_EXCEED_LIMIT, "payload size exceed limit:" + MimcConstant.MAX_PACKET_SIZE);
        }
        ChatPacket msg = new ChatPacket();
        msg.setPayload(Payload.wrap(payload));
        msg.setFrom(profile);

        UserInfo toCtx = new UserInfo();
        toCtx.setAccount(toAccount);
        toCtx.setAppId(profile.getAppId());//to use same appid as from

        // A value cached under "account@appId" (e.g. "bob@10") becomes the recipient's uuid; with
        // none, the recipient goes out without one.
        Long seq = MessageCache.getSequence(toAccount + "@" + profile.getAppId());
        if (seq != null) {
            toCtx.setUuid(seq);
        }
        msg.setTo(toCtx);

        Packet p = new Packet();
        p.setPayload(Payload.wrap(msg.toByteArray()));
        p.setPacketId(PacketUtils.nextPacketId());
        // Type 1 marks a chat message and type 2 a group message, the same values handlePacket
        // uses to split a received batch.
        p.setType(1);

        MimcTask task = new MimcTask(3, p);
        task.enqueue();
        // The id is returned before anything is sent, so it can be matched against a later server
        // ack handed to handleServerAck.
        return p.getPacketId();
    }

    /**
     * 发送群消息，异步API。
     *
     * @param groupId   群ID
     * @param payload   消息内容
     * @exception MimcException 当User处于离线或者payload大于10k
     * @return 消息ID {@link MIMCGroupMessage}
     */
    public String sendGroupMessage(long groupId, byte[] payload) throws MimcException {
        if (loginStatus != MimcConstant.STATUS_LOGIN_SUCCESS) {
            throw new MimcException(MimcException.ERR_USER_NOT_LOGIN, "User is not login");
        }
        if (payload.length > MimcConstant.MAX_PACKET_SIZE) {
            throw new MimcException(MimcException.ERR_SIZE_EXCEED_LIMIT, "payload size exceed limit:" + MimcConstant.MAX_PACKET_SIZE);
        }
        GroupPacket msg = new GroupPacket();
        msg.setPayload(Payload.wrap(payload));
        msg.setFrom(profile);

        GroupInfo toCtx = new GroupInfo();
        toCtx.setAppId(profile.getAppId());//to use same appid as from
        toCtx.setId(groupId);

        msg.setGroup(toCtx);

        Packet p = new Packet();
        p.setPayload(Payload.wrap(msg.toByteArray()));
        p.setPacketId(PacketUtils.nextPacketId());
        p.setType(2);
        MimcTask task = new MimcTask(3, p);
        task.enqueue();
        return p.getPacketId();
    }

    /**
     * 拉取消息，拉取到的消息通过注册的MimcMessageHandler回调。
     *
     * @exception MimcException 拉取时时User已离线抛出异常
     */
    public void pull() throws MimcException {
        if (loginStatus != MimcConstant.STATUS_LOGIN_SUCCESS) {
            throw new MimcException(MimcException.ERR_USER_NOT_LOGIN, "User is not login");
        }
        // Queues task 4, which sendPing drops if a ping went out less than 30 s before.
        new MimcTask(4, this).enqueue();
    }

    /**
     * 手动与Server断开连接
     */
    public void logout() {
        // The status is set at once, so sends fail immediately, before the queued task closes the
        // channel; the status listener is not called here.
        loginStatus = MimcConstant.STATUS_LOGOUT;
        new MimcTask(2, this).enqueue();
    }

    /**
     * 获取当前用户的token
     *
     * @return 当前用户到token
     */
    public String getToken() {
        // Returns null unless this is the bound user and it is logged in.
        return MimcManager.getInstance().getTokenFor(this);
    }

    UserInfo getProfile() {
        return this.profile;
    }

    /**
     * 判断与另一个User是不是相同
     *
     * @param u User to be compared with
     * @return  true, 如果相同，否则，false
     */
    public boolean equals(User u) {
        // Takes a User rather than Object, so it overloads Object.equals and only calls with a
        // User-typed argument reach it. The account is not compared.
        if (this == u) {
            return true;
        }
        if (profile == null || u.profile == null) {
            return false;
        }
        if (profile.getAppId() != u.profile.getAppId()//compare app id, uuid and resource
                || profile.getUuid() != u.profile.getUuid()
                || !profile.getResource().equals(u.profile.getResource())) {
            return false;
        }
        return true;
    }

}
