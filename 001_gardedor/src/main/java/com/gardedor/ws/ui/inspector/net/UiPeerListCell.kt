/*
 * Shows one network peer as a list row with its display name and inbound and outbound byte totals.
 * It also offers a popup whose Graph entry runs the caller's callback. The labels are injected
 * from the layout before initialize fills them.
 */
package com.gardedor.ws.ui.inspector.net

import com.gardedor.ws.Session
import com.gardedor.ws.extensions.toSize
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.components.PopupMenu
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.input.MouseEvent
import javafx.scene.layout.StackPane

class UiPeerListCell(
        private val peer: Peer,
        private val onGraphRequest: () -> Unit
) : View("inspector/PeerListCell") {

    override val root: Parent by fxml()

    @FXML
    private lateinit var uiPeer: Label

    @FXML
    private lateinit var uiInbound: Label

    @FXML
    private lateinit var uiOutbound: Label

    override fun initialize() {
        // The first alias pair whose address matches wins, and the raw address shows when none
        // does.
        uiPeer.text = Session.nodesAliases.find { it.first == peer.address }?.second ?: peer.address
        uiInbound.text = "${peer.inbound.toSize()}B"
        uiOutbound.text = "${peer.outbound.toSize()}B"
    }

    @FXML
    fun showActions(ev: MouseEvent) {
        // The handler must be bound to a StackPane, or this cast throws.
        val icon = (ev.source as StackPane)

        PopupMenu().apply {
            addMenuItem("Graph", "streamline-icon-analytics-board-graph-line@32x32.png") {
                onGraphRequest()
            }
        }.show(icon, PopupMenu.HPosition.LEFT)

    }

}
