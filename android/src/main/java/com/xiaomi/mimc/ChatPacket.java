/*
 * Holds a one-to-one message and encodes it as three length-prefixed byte blocks: the payload
 * bytes, the sender's encoded UserInfo, then the recipient's. Parsing first splits out the three
 * blocks, then decodes each user from its own block.
 */
package com.xiaomi.mimc;

/**
 * A one-to-one message: payload, sender and recipient.
 */
public class ChatPacket {
    private Payload payload;
    private UserInfo from;
    private UserInfo to;

    public ChatPacket setPayload(Payload payload) {
        this.payload = payload;
        return this;
    }

    public Payload getPayload() {
        return payload;
    }

    public ChatPacket setFrom(UserInfo from) {
        this.from = from;
        return this;
    }

    public UserInfo getFrom() {
        return from;
    }

    public ChatPacket setTo(UserInfo to) {
        this.to = to;
        return this;
    }

    public UserInfo getTo() {
        return to;
    }

    public byte[] toByteArray() {
        return Wire.write(out -> {
            // payload, from and to must all be set, because a null one throws NullPointerException
            // here, outside Wire.write's IOException handling.
            Wire.bytes(out, payload.bytes());
            Wire.bytes(out, from.toByteArray());
            Wire.bytes(out, to.toByteArray());
        });
    }

    public static ChatPacket parseFrom(byte[] bytes) throws PacketParseException {
        // A block written as -1 comes back null. UserInfo.parseFrom of null then fails inside its
        // own Wire.read and is reported as PacketParseException.
        byte[][] fields = Wire.read(bytes, in -> new byte[][] {Wire.bytes(in), Wire.bytes(in), Wire.bytes(in)});
        return new ChatPacket().setPayload(Payload.wrap(fields[0])).setFrom(UserInfo.parseFrom(fields[1]))
                .setTo(UserInfo.parseFrom(fields[2]));
    }
}
