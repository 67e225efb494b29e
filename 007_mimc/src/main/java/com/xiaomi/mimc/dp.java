package com.xiaomi.mimc;

/**
 * A user: app id, account, uuid and resource.
 */
public class dp {
    private long appId;
    private String account;
    private long uuid;
    private String resource;

    public dp a(long appId) {
        this.appId = appId;
        return this;
    }

    public long d() {
        return appId;
    }

    public dp a(String account) {
        this.account = account;
        return this;
    }

    public String f() {
        return account;
    }

    public dp b(long uuid) {
        this.uuid = uuid;
        return this;
    }

    public long h() {
        return uuid;
    }

    public dp b(String resource) {
        this.resource = resource;
        return this;
    }

    public String j() {
        return resource;
    }

    public byte[] c() {
        return Wire.write(out -> {
            out.writeLong(appId);
            Wire.string(out, account);
            out.writeLong(uuid);
            Wire.string(out, resource);
        });
    }

    public static dp b(byte[] bytes) throws e {
        return Wire.read(bytes, in -> new dp().a(in.readLong()).a(Wire.string(in)).b(in.readLong()).b(Wire.string(in)));
    }
}
