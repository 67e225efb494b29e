/*
 * Supplies one fixed resolver peer pairing an HTTP lookup URL with the application host domain.
 */
package com.xiaomi.mimc.resolver;

public class ProdFeResolverFetcher implements ResolverPeerFetcher {
  @Override
  public ResolverPeer peer() {
    return new ResolverPeer("http://resolver.msg.example/gslb/", "app.chat.example");
  }
}
