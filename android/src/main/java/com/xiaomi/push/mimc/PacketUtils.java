/*
 * Generates packet IDs and turns received raw packets into the app-facing message types. Each
 * converter parses the packet payload as a ChatPacket or GroupPacket. It copies the ID and
 * sequence from the outer packet, copies the sender fields from the parsed one, and records the
 * sender UUID in MessageCache. A parse error is thrown as PacketParseException before anything is
 * cached.
 */
package com.xiaomi.push.mimc;

import com.xiaomi.mimc.ChatPacket;
import com.xiaomi.mimc.GroupPacket;
import com.xiaomi.mimc.NameGenerator;
import com.xiaomi.mimc.Packet;
import com.xiaomi.mimc.PacketParseException;

import java.util.Random;

final class PacketUtils {
    /**
     * Generated once, when the class loads. With prefix P plus "-", the IDs run P-0, P-1, P-2 and
     * so on.
     */
    private static String packetIdPrefix = NameGenerator.generate(5) + "-";
    private static long packetCounter = 0;

    /**
     * Synchronized so that concurrent callers never share a counter value. The post-increment
     * returns the old value, so the first ID ends in 0.
     */
    public synchronized static String nextPacketId() {
        return packetIdPrefix + Long.toString(packetCounter++);
    }


    /**
     * Generate a random string.
     */
    public static String randomString(int length) {
        // 62 characters, each picked uniformly by Random. A length of zero or less gives an empty
        // string.
        String VALID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
                + "abcdefghijklmnopqrstuvwxyz" + "0123456789";
        Random randGen = new Random();
        StringBuffer randStringBuf = new StringBuffer();
        for (int i = 0; i < length; i++) {
            randStringBuf.append(VALID_CHARS.charAt(randGen.nextInt(VALID_CHARS
                    .length())));
        }
        return randStringBuf.toString();
    }

    static MIMCMessage toMimcMessage(Packet packet) throws PacketParseException {
        ChatPacket msg = ChatPacket.parseFrom(packet.getPayload().bytes());
        MIMCMessage message = new MIMCMessage();
        message.setPacketId(packet.getPacketId());
        message.setSequence(packet.getSequence());
        message.setPayload(msg.getPayload().bytes());
        message.setFromAccount(msg.getFrom().getAccount());
        message.setFromResource(msg.getFrom().getResource());
        MessageCache.putSequence(msg.getFrom().getAccount() + "@" + msg.getFrom().getAppId(), msg.getFrom().getUuid());
        return message;
    }

    static MIMCGroupMessage toMimcGroupMessage(Packet packet) throws PacketParseException {
        GroupPacket msg = GroupPacket.parseFrom(packet.getPayload().bytes());
        MIMCGroupMessage message = new MIMCGroupMessage();
        message.setPacketId(packet.getPacketId());
        message.setSequence(packet.getSequence());
        message.setGroupId(msg.getGroup().getId());
        message.setFromAccount(msg.getFrom().getAccount());
        message.setFromResource(msg.getFrom().getResource());
        message.setPayload(msg.getPayload().bytes());
        MessageCache.putSequence(msg.getFrom().getAccount() + "@" + msg.getFrom().getAppId(), msg.getFrom().getUuid());
        return message;
    }
}
