/*
 * Renders each Peer in a list as the root node of a UiPeerListCell built for that peer.
 */
package com.gardedor.ws.ui.inspector.net

import javafx.scene.control.ListCell

class UiNetActivityInitializeClosure1x1(private val activity: UiNetActivity) : ListCell<Peer>() {
    override fun updateItem(item: Peer?, empty: Boolean) {
        super.updateItem(item, empty)

        // The graphic is cleared first so that a reused cell left empty shows no stale peer.
        graphic = null
        if (item != null) {
            val peerCell = UiPeerListCell(item, UiNetActivityInitializeUpdateItemClosure1x1x1x1(activity, item))
            graphic = peerCell.root
        }
    }
}
