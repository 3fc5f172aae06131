/*
 * Acts as a no-argument factory that returns a new, empty GraphCanvas on each call.
 */
package com.gardedor.ws.ui.online

internal object ApplicationTileViewGraphCanvasClosure2: () -> GraphCanvas {

	override operator fun invoke(): GraphCanvas {
		val graph = GraphCanvas()
		return graph
	}

}
