/*
 * Holds a group message and encodes it as three length-prefixed byte blocks: the payload bytes,
 * the sender's encoded UserInfo, then the group's encoded GroupInfo. Parsing splits out the blocks
 * first and then decodes the sender and group from them.
 */
package com.xiaomi.mimc;

/**
 * A group message: payload, sender and group.
 */
public class GroupPacket {
    private Payload payload;
    private UserInfo from;
    private GroupInfo group;

    public GroupPacket setPayload(Payload payload) {
        this.payload = payload;
        return this;
    }

    public Payload getPayload() {
        return payload;
    }

    public GroupPacket setFrom(UserInfo from) {
        this.from = from;
        return this;
    }

    public UserInfo getFrom() {
        return from;
    }

    public GroupPacket setGroup(GroupInfo group) {
        this.group = group;
        return this;
    }

    public GroupInfo getGroup() {
        return group;
    }

    public byte[] toByteArray() {
        return Wire.write(out -> {
            // payload, from and group must all be set. A null one throws NullPointerException,
            // which Wire.write does not catch.
            Wire.bytes(out, payload.bytes());
            Wire.bytes(out, from.toByteArray());
            Wire.bytes(out, group.toByteArray());
        });
    }

    public static GroupPacket parseFrom(byte[] bytes) throws PacketParseException {
        // A block written as -1 comes back null. Decoding it then fails as PacketParseException,
        // while a null payload block just becomes a Payload wrapping null.
        byte[][] fields = Wire.read(bytes, in -> new byte[][] {Wire.bytes(in), Wire.bytes(in), Wire.bytes(in)});
        return new GroupPacket().setPayload(Payload.wrap(fields[0])).setFrom(UserInfo.parseFrom(fields[1]))
                .setGroup(GroupInfo.parseFrom(fields[2]));
    }
}
