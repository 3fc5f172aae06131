package com.gardedor.ws.ui.inspector.net

import com.gardedor.ws.Session

// Removes the alias of the list cell's address.
internal class UiPeerAliasesInitializeUpdateItemClosure2x1x1x1(private val item: Pair<String, String>) : () -> Unit {

    override fun invoke() {
        Session.nodesAliases.remove(item)
    }
}
