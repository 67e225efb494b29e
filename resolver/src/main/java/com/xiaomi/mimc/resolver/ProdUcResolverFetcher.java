/*
 * Returns a fixed HTTPS peer whose domain field is null, unlike the other fetchers.
 */
package com.xiaomi.mimc.resolver;

public class ProdUcResolverFetcher implements ResolverPeerFetcher {
  @Override
  public ResolverPeer peer() {
    return new ResolverPeer("https://api.chat.example/", null);
  }
}
