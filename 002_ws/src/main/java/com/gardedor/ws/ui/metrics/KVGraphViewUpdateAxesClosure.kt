/*
 * Matches only the current-time label passed in at construction, because Node equality is
 * identity.
 */
package com.gardedor.ws.ui.metrics

import javafx.scene.Node
import javafx.scene.control.Label

internal class KVGraphViewUpdateAxesClosure(private val currentTime: Label): (Node) -> Boolean {
    override fun invoke(it: Node): Boolean {
        return it == currentTime
    }
}
