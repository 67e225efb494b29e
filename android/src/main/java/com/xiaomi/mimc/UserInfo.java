/*
 * Describes a user as app id, account, uuid and resource. It encodes them in that order as a long,
 * a flagged string, a long and a flagged string, and parseFrom reads them back the same way.
 */
package com.xiaomi.mimc;

/**
 * A user: app id, account, uuid and resource.
 */
public class UserInfo {
    private long appId;
    private String account;
    private long uuid;
    private String resource;

    public UserInfo setAppId(long appId) {
        this.appId = appId;
        return this;
    }

    public long getAppId() {
        return appId;
    }

    public UserInfo setAccount(String account) {
        this.account = account;
        return this;
    }

    public String getAccount() {
        return account;
    }

    public UserInfo setUuid(long uuid) {
        this.uuid = uuid;
        return this;
    }

    public long getUuid() {
        return uuid;
    }

    public UserInfo setResource(String resource) {
        this.resource = resource;
        return this;
    }

    public String getResource() {
        return resource;
    }

    public byte[] toByteArray() {
        return Wire.write(out -> {
            out.writeLong(appId);
            // A null account or resource costs one false flag and parses back as null, not "".
            Wire.string(out, account);
            out.writeLong(uuid);
            Wire.string(out, resource);
        });
    }

    /**
     * A buffer ending early, for example after the uuid, surfaces as PacketParseException.
     */
    public static UserInfo parseFrom(byte[] bytes) throws PacketParseException {
        return Wire.read(bytes, in -> new UserInfo().setAppId(in.readLong()).setAccount(Wire.string(in))
                .setUuid(in.readLong()).setResource(Wire.string(in)));
    }
}
