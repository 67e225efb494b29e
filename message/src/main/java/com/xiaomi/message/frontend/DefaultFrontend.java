package com.xiaomi.message.frontend;

import com.xiaomi.mimc.resolver.ProdFeResolverFetcher;

/**
 * The production frontend: the domain that the production frontend resolver names, port 80.
 */
public class DefaultFrontend implements Frontend {
    @Override
    public FrontendPeer getPeer() {
        return new FrontendPeer(new ProdFeResolverFetcher().peer().domain, 80);
    }
}
