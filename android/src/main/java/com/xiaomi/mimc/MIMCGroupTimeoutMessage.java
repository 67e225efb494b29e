/*
 * A plain mutable holder for one group message that timed out while waiting for the server to
 * confirm it. MessageUtils.toGroupTimeoutMessage fills it from the packet's id, sender account,
 * group id and payload, and passes it to handleGroupSendTimeout.
 */
package com.xiaomi.mimc;

public class MIMCGroupTimeoutMessage {
    private String packetId;
    private String fromAccount;
    private long groupId;
    private byte[] payload;

    public MIMCGroupTimeoutMessage() {

    }

    public MIMCGroupTimeoutMessage(String packetId, String fromAccount, long groupId, byte[] payload) {
        this.packetId = packetId;
        this.fromAccount = fromAccount;
        this.groupId = groupId;
        this.payload = payload;
    }

    public String getPacketId() {
        return packetId;
    }

    public void setPacketId(String packetId) {
        this.packetId = packetId;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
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

    /**
     * The array reference is stored as given and not copied, so later changes the caller makes to
     * it show through getPayload.
     */
    public void setPayload(byte[] payload) {
        this.payload = payload;
    }
}
