package com.xiaomi.mimc.javasdk.handler;

/**
 * Fetches the token JSON that a User is made from; the caller implements it.
 */
public interface MIMCTokenFetcher {
    String fetchToken() throws Exception;
}
