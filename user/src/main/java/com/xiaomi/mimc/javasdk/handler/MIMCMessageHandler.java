package com.xiaomi.mimc.javasdk.handler;

import com.xiaomi.mimc.javasdk.data.MIMCGroupMessage;
import com.xiaomi.mimc.javasdk.data.MIMCMessage;
import com.xiaomi.mimc.javasdk.data.MIMCServerAck;

import java.util.List;

/**
 * Hears a User's messages, acks and send timeouts; the caller implements it.
 */
public interface MIMCMessageHandler {
    void handleMessage(List<MIMCMessage> packets);

    void handleGroupMessage(List<MIMCGroupMessage> packets);

    void handleServerAck(MIMCServerAck serverAck);

    void handleSendMessageTimeout(MIMCMessage message);

    void handleSendGroupMessageTimeout(MIMCGroupMessage groupMessage);
}
