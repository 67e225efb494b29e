/*
 * The callbacks an application implements to receive MimcManager's messages, its server acks and
 * its reports of sent messages that timed out.
 */
package com.xiaomi.mimc;

import com.xiaomi.push.mimc.MIMCGroupMessage;
import com.xiaomi.push.mimc.MIMCMessage;

import java.util.List;

public interface MimcMessageHandler {
    /**
     * MimcManager calls this only with a non-empty list, holding one batch's new, unseen direct
     * messages.
     */
    void handleMessage(List<MIMCMessage> packets);

    void handleGroupMessage(List<MIMCGroupMessage> packets);

    void handleServerAck(String packetId);

    void handleSendTimeout(MIMCTimeoutMessage message);

    void handleGroupSendTimeout(MIMCGroupTimeoutMessage message);
}
