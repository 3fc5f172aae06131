/*
 * Returns true only for the very same label instance it was given, compared by reference.
 */
package com.gardedor.ws.ui.inspector

import javafx.scene.Node
import javafx.scene.control.Label

class UiOverviewUpdateAxesClosure(
    private val currentTime: Label
) : (Node) -> Boolean {
    override fun invoke(node: Node): Boolean {
        return node === currentTime
    }
}
