/*
 * Matches only the method graph view's current-time label, which is read fresh on each call.
 */
package com.gardedor.ws.ui.metrics

import javafx.scene.Node

internal class MethodGraphViewInitializeClosure10x1(private val graphView: MethodGraphView): (Node) -> Boolean {
    override fun invoke(it: Node): Boolean {
        return it == graphView.uiCurrentTime
    }
}
