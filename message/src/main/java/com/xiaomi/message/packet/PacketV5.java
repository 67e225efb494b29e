package com.xiaomi.message.packet;

import ims.ImsProto.Header;

/**
 * One frame of protocol version 5: a header and a body of bytes.
 */
public class PacketV5 {
    public Header header;
    public byte[] body;

    public void setHeader(Header header) {
        this.header = header;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    @Override
    public String toString() {
        return String.format("%s{cmd:%s, id:%s, bodyLength:%d}", getClass().getSimpleName(),
                header == null ? null : header.getCmd(), header == null ? null : header.getId(),
                body == null ? 0 : body.length);
    }
}
