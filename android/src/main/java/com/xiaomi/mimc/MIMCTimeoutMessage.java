/*
 * A plain mutable holder for one direct message that timed out while waiting for the server to
 * confirm it. MessageUtils.toTimeoutMessage fills it from the packet's id, both account names and
 * payload, and passes it to handleSendTimeout.
 */
package com.xiaomi.mimc;

public class MIMCTimeoutMessage {
    private String packetId;
    private String fromAccount;
    private String toAccount;
    private byte[] payload;

    public MIMCTimeoutMessage() {
    }

    /**
     * Unlike the received-message type, it carries no sequence, because a timed-out packet is one
     * this client sent and the server never confirmed.
     */
    public MIMCTimeoutMessage(String packetId, String fromAccount, String toAccount, byte[] payload) {
        this.packetId = packetId;
        this.fromAccount = fromAccount;
        this.toAccount = toAccount;
        this.payload = payload;
    }

    public String getPacketId() {
        return packetId;
    }

    public void setPacketId(String packetId) {
        this.packetId = packetId;
    }

    public String getToAccount() {
        return toAccount;
    }

    public void setToAccount(String toAccount) {
        this.toAccount = toAccount;
    }

    public String getFromAccount() {
        return fromAccount;
    }

    public void setFromAccount(String fromAccount) {
        this.fromAccount = fromAccount;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

}
