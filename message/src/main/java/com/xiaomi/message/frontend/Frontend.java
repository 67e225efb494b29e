package com.xiaomi.message.frontend;

/**
 * Names the frontend that a Connection dials; asked again on every connect.
 */
public interface Frontend {
    FrontendPeer getPeer();

    class FrontendPeer {
        public final String host;
        public final int port;

        public FrontendPeer(String host, int port) {
            this.host = host;
            this.port = port;
        }
    }
}
