/*
 * Abstracts where a resolver endpoint comes from: peer() yields a URL-and-domain pair with final
 * fields, built anew per call here.
 */
package com.xiaomi.mimc.resolver;

public interface ResolverPeerFetcher {
  ResolverPeer peer();

  class ResolverPeer {
    public final String url;
    public final String domain;

    public ResolverPeer(String url, String domain) {
      this.url = url;
      this.domain = domain;
    }
  }
}
