package com.gardedor.ws.server

import com.gardedor.ws.model.Symbol

// Orders (share, symbol) pairs by share, largest first
internal class ServerConnectionGetIndexClosure1x1 : Comparator<Pair<Int, Symbol>> {

    override fun compare(a: Pair<Int, Symbol>, b: Pair<Int, Symbol>): Int = b.first.compareTo(a.first)

}
