/*
 * Holds the packets of a pushed batch. It encodes them as an int count followed by each packet's
 * own encoding, behind its length.
 */
package com.xiaomi.mimc;

import java.util.ArrayList;
import java.util.List;

/**
 * A batch of packets pushed to the client.
 */
public class PushBatchPacket {
    private final List<Packet> packets = new ArrayList<Packet>();

    public PushBatchPacket addPacket(Packet packet) {
        packets.add(packet);
        return this;
    }

    public List<Packet> getPackets() {
        return packets;
    }

    public byte[] toByteArray() {
        return Wire.write(out -> {
            out.writeInt(packets.size());
            for (Packet packet : packets) {
                Wire.bytes(out, packet.toByteArray());
            }
        });
    }

    public static PushBatchPacket parseFrom(byte[] bytes) throws PacketParseException {
        PushBatchPacket batch = new PushBatchPacket();
        // Every block is split out inside one Wire.read before any is parsed. A failure in any
        // inner Packet.parseFrom aborts the whole batch, so no partial batch is returned.
        for (byte[] packet : Wire.read(bytes, in -> {
            List<byte[]> list = new ArrayList<byte[]>();
            // A count of 0 or less gives an empty batch. A count larger than the blocks present
            // fails with EOFException.
            for (int n = in.readInt(); n > 0; n--) {
                list.add(Wire.bytes(in));
            }
            return list;
        })) {
            batch.addPacket(Packet.parseFrom(packet));
        }
        return batch;
    }
}
