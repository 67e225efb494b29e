package com.xiaomi.message.packet;

/**
 * One frame of protocol version 6; one with no header is a keepalive.
 */
public class PacketV6 extends PacketV5 {
}
