/*
 * Fills one row of the peer list from a peer: the name label shows the peer's alias from the
 * session when one matches its address, else the address, and the inbound and outbound totals are
 * shown via toSize with a "B" suffix. Clicking the actions icon opens a popup whose single Graph
 * item calls the supplied callback.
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
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane

/**
 * List cell that is used when rendering peers
 */
class UiPeerListCell(private val peer: Peer,
					 private val onGraphRequest: () -> Unit
) : View("inspector/PeerListCell") {

	override val root: Parent by fxml()

	@FXML private lateinit var uiPeer: Label
	@FXML private lateinit var uiInbound: Label
	@FXML private lateinit var uiOutbound: Label

	override fun initialize() {
		// Aliases are pairs of address and name; with duplicate addresses the first pair wins.
		val nodeAlias = Session.nodesAliases.firstOrNull { it.first == peer.address }
		uiPeer.text = nodeAlias?.second ?: peer.address
		uiInbound.text = "${peer.inbound.toSize()}B"
		uiOutbound.text = "${peer.outbound.toSize()}B"
	}

	@FXML fun showActions(ev: MouseEvent) {
		// The handler must be bound to a StackPane, since the event source is cast to one.
		val icon = ev.source as StackPane

		PopupMenu().let { popupMenu ->
			popupMenu.addMenuItem("Graph", "streamline-icon-analytics-board-graph-line@32x32.png") {
				onGraphRequest()
			}
			popupMenu.show(icon as Region, PopupMenu.HPosition.LEFT)
		}
	}
}
