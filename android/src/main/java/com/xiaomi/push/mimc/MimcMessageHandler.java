package com.xiaomi.push.mimc;

import java.util.List;

/**
 * MIMC message handler。
 * 接收和处理mimc 消息，开发者可通过{@link User#registerMessageHandler(MimcMessageHandler)}
 * 将自身的Handler传递给mimc SDK。
 */
public interface MimcMessageHandler {

    /**
     * 处理单聊消息。
     *
     * @param packets see {@link MIMCMessage}
     */
    void handleMessage(List<MIMCMessage> packets);

    /**
     * 处理群消息。
     *
     * @param packets see {@link MIMCGroupMessage}
     */
    void handleGroupMessage(List<MIMCGroupMessage> packets);

    /**
     * 处理服务器ack消息。节点/ACK类型消息。
     *
     * @param packetId 包ID
     */
    void handleServerAck(String packetId);

}
