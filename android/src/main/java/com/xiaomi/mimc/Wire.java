/*
 * Provides the shared encoding for every message type. write runs a field-writing lambda on a
 * DataOutputStream over a growing buffer, and read runs a field-reading lambda on a
 * DataInputStream over the bytes. Strings go behind a presence flag, and byte arrays go behind an
 * int length, with -1 for null.
 */
package com.xiaomi.mimc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The messages' encoding: their fields in a fixed order on data streams, strings as UTF, byte
 * arrays and nested messages behind their length (-1 for none).
 */
final class Wire {
    interface Writer {
        void write(DataOutputStream out) throws IOException;
    }

    interface Reader<T> {
        T read(DataInputStream in) throws IOException;
    }

    static byte[] write(Writer writer) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writer.write(new DataOutputStream(bytes));
        } catch (IOException ex) {
            // Writing to memory throws IOException only for bad data, such as a string over 65535
            // UTF-8 bytes. That case is rethrown unchecked.
            throw new IllegalStateException(ex);
        }
        return bytes.toByteArray();
    }

    static <T> T read(byte[] bytes, Reader<T> reader) throws PacketParseException {
        try {
            return reader.read(new DataInputStream(new ByteArrayInputStream(bytes)));
        } catch (IOException | RuntimeException ex) {
            throw new PacketParseException(ex);
        }
    }

    static void string(DataOutputStream out, String s) throws IOException {
        // One boolean byte comes first, so null and "" stay distinct on the wire.
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }

    static String string(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    static void bytes(DataOutputStream out, byte[] b) throws IOException {
        out.writeInt(b == null ? -1 : b.length);
        if (b != null) {
            out.write(b);
        }
    }

    static byte[] bytes(DataInputStream in) throws IOException {
        int length = in.readInt();
        // Any negative length, not just -1, reads as null.
        if (length < 0) {
            return null;
        }
        byte[] b = new byte[length];
        // readFully throws EOFException when fewer than length bytes remain, for example length 8
        // with only 5 left.
        in.readFully(b);
        return b;
    }
}
