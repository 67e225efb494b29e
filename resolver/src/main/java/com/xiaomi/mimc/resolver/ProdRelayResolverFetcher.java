/*
 * Returns a fixed peer sharing the application fetcher's lookup URL but naming the relay domain
 * instead.
 */
package com.xiaomi.mimc.resolver;

public class ProdRelayResolverFetcher implements ResolverPeerFetcher {
  @Override
  public ResolverPeer peer() {
    return new ResolverPeer("http://resolver.msg.example/gslb/", "relay.chat.example");
  }
}
