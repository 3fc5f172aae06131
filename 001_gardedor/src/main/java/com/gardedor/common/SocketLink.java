/*
 * Represents a connection by its two endpoints, with public inbound and outbound counters that
 * take no part in equality.
 */
package com.gardedor.common;

import java.net.InetSocketAddress;

public class SocketLink {

    public long inbound;
    public long outbound;
    public final InetSocketAddress remoteAddress;
    public final InetSocketAddress localAddress;

    public SocketLink(InetSocketAddress localAddress, InetSocketAddress remoteAddress) {
        if (localAddress == null) {
            throw new NullPointerException("localAddress cannot be null.");
        }
        if (remoteAddress == null) {
            throw new NullPointerException("remoteAddress cannot be null.");
        }
        this.remoteAddress = remoteAddress;
        this.localAddress = localAddress;
    }

    @Override
    public int hashCode() {
        // The sum stays the same when the two addresses are swapped, which keeps hashCode
        // consistent with equals.
        return this.localAddress.hashCode() + this.remoteAddress.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SocketLink)) {
            return false;
        }

        // A link also equals its reverse, so (A,B) equals (B,A).
        final SocketLink slink = (SocketLink) obj;
        return (localAddress.equals(slink.localAddress) && remoteAddress.equals(slink.remoteAddress))
                || (localAddress.equals(slink.remoteAddress) && remoteAddress.equals(slink.localAddress));
    }
}
