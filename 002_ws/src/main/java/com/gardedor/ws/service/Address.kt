package com.gardedor.ws.service

import java.net.InetSocketAddress
import java.net.URI

// Parses "host" or "host:port" (IPv6 hosts in brackets); without a port the default one is used
fun parseAddress(address: String, defaultPort: Int): InetSocketAddress? = runCatching {
    val uri = URI("tcp://${address.trim()}")
    val host = requireNotNull(uri.host)
    InetSocketAddress.createUnresolved(host, if (uri.port == -1) defaultPort else uri.port)
}.getOrNull()
