/*
 * Holds one received group message. PacketUtils.toMimcGroupMessage takes the packet ID and
 * sequence from the outer packet and takes the group ID, sender and payload from the parsed
 * GroupPacket. Handlers then read these values through the getters.
 */
package com.xiaomi.push.mimc;

/**
 * MIMC群消息结构
 */
public class MIMCGroupMessage {
    private String packetId;
    private long sequence;

    /**
     * 消息发送者账号
     */
    private String fromAccount;
    /**
     * 消息发送者的用户终端资源
     */
    private String fromResource;
    /**
     * 消息所属的群组ID
     */
    private long groupId;
    /**
     * 消息负载
     */
    private byte[] payload;

    /**
     * 获取消息ID
     */
    public String getPacketId() {
        return packetId;
    }

    /**
     * Package-private, so only code in this package, such as PacketUtils, sets the ID. Unlike
     * MIMCMessage, getPacketId returns null if this was never called.
     */
    void setPacketId(String packetId) {
        this.packetId = packetId;
    }

    /**
     * 获取消息序列号
     */
    public long getSequence() {
        return sequence;
    }

    void setSequence(long sequence) {
        this.sequence = sequence;
    }

    /**
     * 获取发送者账号
     */
    public String getFromAccount() {
        return fromAccount;
    }

    public void setFromAccount(String fromAccount) {
        this.fromAccount = fromAccount;
    }

    /**
     * 获取发送者用户终端资源
     */
    public String getFromResource() {
        return fromResource;
    }

    public void setFromResource(String fromResource) {
        this.fromResource = fromResource;
    }

    /**
     * 获取消息所属的群组ID
     */
    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    /**
     * 获取消息负载
     */
    public byte[] getPayload() {
        // Returns the stored array itself, so any change the caller makes shows in this message.
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }
}
