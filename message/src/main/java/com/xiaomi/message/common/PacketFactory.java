/*
 * Builds the protobuf headers and BIND requests that a UserSession sends, and signs each BIND with
 * the session's security key. A header gets the session's chid, uuid and resource, a fixed server
 * name, a command, a cipher and a packet id. createBindRequest signs the header it is given, so
 * that same header has to travel with the BIND for the signature to match.
 */
package com.xiaomi.message.common;

import com.xiaomi.UserSession;

import ims.ImsProto.BindRequest;
import ims.ImsProto.Header;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PacketFactory {
    public static Header createHeader(UserSession session, String cmd) {
        // Each call gets a fresh random UUID as its packet id and cipher 0. Because signature
        // covers the id, two headers built for one BIND would not share a signature.
        return createHeader(session, cmd, 0, UUID.randomUUID().toString());
    }

    /**
     * The caller picks the cipher and id, so it can reuse or answer a known packet id.
     */
    public static Header createHeader(UserSession session, String cmd, int cipher, String id) {
        return Header.newBuilder()
                .setChid(session.getChid())
                .setUuid(session.getUuid())
                .setResource(session.resource())
                .setServer("xiaomi.com")
                .setCmd(cmd)
                .setCipher(cipher)
                .setId(id)
                .build();
    }

    /**
     * The header must be the exact one sent with this request, because its id, chid, uuid and
     * resource go into the signature.
     */
    public static BindRequest createBindRequest(Header header, UserSession session) {
        return BindRequest.newBuilder()
                .setToken(session.getToken())
                .setClientAttrs(session.getClientAttrs())
                .setCloudAttrs(session.getCloudAttrs())
                .setSig(signature(header, session.getToken(), session.getSecurityKey()))
                .build();
    }

    /**
     * HMAC-SHA1, keyed with the security key, of the header's id, chid, uuid and resource and the
     * token, joined by '&', in Base64. The server makes the same with the key it issued.
     */
    public static String signature(Header header, String token, String securityKey) {
        // For id "id-1", chid 9, uuid 42, resource "res" and token "t", the signed text is
        // "id-1&9&42&res&t".
        String text = String.join("&", header.getId(), String.valueOf(header.getChid()),
                String.valueOf(header.getUuid()), header.getResource(), token);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(securityKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Any failure here is rethrown unchecked, such as a null security key reaching
            // getBytes. Callers see an IllegalStateException, not a checked exception.
            throw new IllegalStateException(e);
        }
    }
}
