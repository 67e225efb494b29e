/*
 * Holds one one-to-one message. It is built either by PacketUtils.toMimcMessage from a received
 * packet or by the app through the public constructor and setters. When nothing has set the packet
 * ID, the first read fills it from PacketUtils.nextPacketId.
 */
package com.xiaomi.push.mimc;

/**
 * MIMC单聊消息结构
 */
public final class MIMCMessage {
    private String packetId;
    private long sequence;
    /**
     * 消息发送者的账号，点对点消息时有效
     */
    private String fromAccount;

    /**
     * 消息发送者的资源，点对点消息时有效
     */
    private String fromResource;

    // 消息负载
    private byte[] payload;

    /**
     * 获取消息的唯一ID，未设置时自动生成
     *
     * @return packet ID
     */
    public String getPacketId() {
        // The first call on an unset message stores the generated ID, so later calls return that
        // same ID.
        if (packetId == null) {
            packetId = PacketUtils.nextPacketId();
        }
        return packetId;
    }

    void setPacketId(String packetId) {
        this.packetId = packetId;
    }

    /**
     * 获取消息序列号
     * @return 消息序列号
     */
    public long getSequence() {
        return sequence;
    }

    /**
     * Package-private and set from the received packet's sequence, so a message the app builds
     * keeps 0.
     */
    void setSequence(long sequence) {
        this.sequence = sequence;
    }

    /**
     * 获取发送者账号
     * @return 发送者账号
     */
    public String getFromAccount() {
        return fromAccount;
    }

    public void setFromAccount(String fromAccount) {
        this.fromAccount = fromAccount;
    }

    /**
     * 获取发送者资源
     * @return 发送者资源
     */
    public String getFromResource() {
        return fromResource;
    }

    public void setFromResource(String fromResource) {
        this.fromResource = fromResource;
    }

    /**
     * 获取消息负载
     * @return 消息负载
     */
    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public MIMCMessage() {

    }
}
