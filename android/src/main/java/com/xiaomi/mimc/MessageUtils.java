/*
 * Converts raw Packets into the message objects handed to application callbacks, and makes the ids
 * used to tag outgoing packets. The received-message converters also record each sender's uuid in
 * SessionStore, keyed by account and app id. The timeout converters read only the fields a sent
 * packet carries and leave SessionStore untouched.
 */
package com.xiaomi.mimc;

import java.util.Random;

final class MessageUtils {
    // 包编号前缀
    private static String idPrefix = NameGenerator.generate(5) + "-";
    // 自增序列
    private static long id = 0;

    /**
     * 产生序列编号
     *
     * @return String, 序列号
     */
    public static synchronized String nextPacketId() {
        // The prefix is built once per class load and the counter starts at 0, so ids run
        // prefix+"0", prefix+"1", and so on. synchronized keeps two threads from reading the same
        // counter value.
        return idPrefix + Long.toString(id++);
    }

    /**
     * Each character is drawn uniformly from the 62 letters and digits, so randomString(6) gives
     * six such characters and a length of 0 gives an empty string.
     */
    public static String randomString(int length) {
        String str = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(str.length());
            sb.append(str.charAt(number));
        }
        return sb.toString();
    }

    /**
     * The packet id and sequence come from the outer Packet, while the payload and both accounts
     * come from the ChatPacket parsed out of its payload.
     */
    static MIMCMessage toChatMessage(Packet packet) throws PacketParseException {
        ChatPacket chatPacket = ChatPacket.parseFrom(packet.getPayload().toByteArray());
        MIMCMessage message = new MIMCMessage();
        message.setPacketId(packet.getPacketId());
        message.setPayload(chatPacket.getPayload().toByteArray());
        message.setFromAccount(chatPacket.getFrom().getAppAccount());
        message.setToAccount(chatPacket.getTo().getAppAccount());
        message.setSequence(packet.getSequence());
        // The key joins account and app id, so a sender "u1" in app 42 is stored under "u1@42",
        // mapped to that sender's uuid.
        SessionStore.put(chatPacket.getFrom().getAppAccount() + "@" + chatPacket.getFrom().getAppId(), chatPacket.getFrom().getUuid());
        return message;
    }

    static MIMCGroupMessage toGroupMessage(Packet packet) throws PacketParseException {
        GroupPacket chatPacket = GroupPacket.parseFrom(packet.getPayload().toByteArray());
        MIMCGroupMessage message = new MIMCGroupMessage();
        message.setSequence(packet.getSequence());
        message.setPacketId(packet.getPacketId());
        message.setFromAccount(chatPacket.getFrom().getAppAccount());
        message.setGroupId(chatPacket.getGroup().getId());
        message.setPayload(chatPacket.getPayload().toByteArray());
        SessionStore.put(chatPacket.getFrom().getAppAccount() + "@" + chatPacket.getFrom().getAppId(), chatPacket.getFrom().getUuid());
        return message;
    }

    /**
     * Reads the same ChatPacket fields as toChatMessage but sets no sequence and records nothing
     * in SessionStore.
     */
    static MIMCTimeoutMessage toTimeoutMessage(Packet packet) throws PacketParseException {
        ChatPacket chatPacket = ChatPacket.parseFrom(packet.getPayload().toByteArray());
        MIMCTimeoutMessage message = new MIMCTimeoutMessage();
        message.setPacketId(packet.getPacketId());
        message.setPayload(chatPacket.getPayload().toByteArray());
        message.setFromAccount(chatPacket.getFrom().getAppAccount());
        message.setToAccount(chatPacket.getTo().getAppAccount());
        return message;
    }

    static MIMCGroupTimeoutMessage toGroupTimeoutMessage(Packet packet) throws PacketParseException {
        GroupPacket chatPacket = GroupPacket.parseFrom(packet.getPayload().toByteArray());
        MIMCGroupTimeoutMessage message = new MIMCGroupTimeoutMessage();
        message.setPacketId(packet.getPacketId());
        message.setPayload(chatPacket.getPayload().toByteArray());
        message.setFromAccount(chatPacket.getFrom().getAppAccount());
        message.setGroupId(chatPacket.getGroup().getId());
        return message;
    }
}
