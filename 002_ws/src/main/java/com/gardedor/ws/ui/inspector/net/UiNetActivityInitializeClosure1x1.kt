/*
 * List cell that shows each Peer through a UiPeerListCell and passes it a callback that builds a
 * UiNetGraph for that peer and the activity's selected node, then shows it.
 */
package com.gardedor.ws.ui.inspector.net

import javafx.scene.control.ListCell

class UiNetActivityInitializeClosure1x1(private val activity: UiNetActivity) : ListCell<Peer>() {
  override fun updateItem(item: Peer?, empty: Boolean) {
    super.updateItem(item, empty)
    // Clears the graphic first so a reused cell that turns empty keeps no old peer view.
    graphic = null
    if (item != null) {
      graphic = UiPeerListCell(item) {
        // The selected node is read only when the callback runs, and the !! throws if none is
        // selected then.
        UiNetGraph(activity.stackPane, activity.timeRange, activity.app, item, activity.selectedNode.get()!!).show()
      }.root
    }
  }
}
