package com.xiaomi.push.mimc;

import com.xiaomi.mimc.di;
import com.xiaomi.mimc.dj;
import com.xiaomi.mimc.dk;
import com.xiaomi.mimc.e;
import com.xiaomi.mimc.kq;

import java.util.Random;

final class PacketUtils {
    /**
     * IDs are this prefix plus a running count, for example "<prefix>-0", "<prefix>-1". The count
     * restarts at 0 in each process.
     */
    private static String packetIdPrefix = kq.a(5) + "-";
    private static long packetCounter = 0;

    /**
     * synchronized so that callers on the app thread and the worker never get the same count.
     */
    public synchronized static String nextPacketId() {
        return packetIdPrefix + Long.toString(packetCounter++);
    }


    /**
     * Generate a random string.
     */
    public static String randomString(int length) {
        // Picks from 62 characters, each position uniformly. A length of 0 gives "".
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

    static MIMCMessage toMimcMessage(dk packet) throws e {
        di msg = di.b(packet.l().b());
        MIMCMessage message = new MIMCMessage();
        message.setPacketId(packet.d());
        message.setSequence(packet.h());
        message.setPayload(msg.h().b());
        message.setFromAccount(msg.e().f());
        message.setFromResource(msg.e().j());
        // Records the sender's latest sequence under "account@appId", so the next sendMessage to
        // that account carries it.
        MessageCache.putSequence(msg.e().f() + "@" + msg.e().d(), msg.e().h());
        return message;
    }

    static MIMCGroupMessage toMimcGroupMessage(dk packet) throws e {
        dj msg = dj.b(packet.l().b());
        MIMCGroupMessage message = new MIMCGroupMessage();
        message.setPacketId(packet.d());
        message.setSequence(packet.h());
        message.setGroupId(msg.g().f());
        message.setFromAccount(msg.e().f());
        message.setFromResource(msg.e().j());
        message.setPayload(msg.h().b());
        MessageCache.putSequence(msg.e().f() + "@" + msg.e().d(), msg.e().h());
        return message;
    }
}
