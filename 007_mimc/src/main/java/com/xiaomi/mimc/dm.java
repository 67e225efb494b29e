package com.xiaomi.mimc;

import java.util.ArrayList;
import java.util.List;

/**
 * A batch of packets pushed to the client.
 */
public class dm {
    private final List<dk> packets = new ArrayList<dk>();

    public dm a(dk packet) {
        packets.add(packet);
        return this;
    }

    public List<dk> j() {
        return packets;
    }

    public byte[] c() {
        return Wire.write(out -> {
            out.writeInt(packets.size());
            for (dk packet : packets) {
                Wire.bytes(out, packet.c());
            }
        });
    }

    public static dm b(byte[] bytes) throws e {
        dm batch = new dm();
        for (byte[] packet : Wire.read(bytes, in -> {
            List<byte[]> list = new ArrayList<byte[]>();
            for (int n = in.readInt(); n > 0; n--) {
                list.add(Wire.bytes(in));
            }
            return list;
        })) {
            batch.a(dk.b(packet));
        }
        return batch;
    }
}
