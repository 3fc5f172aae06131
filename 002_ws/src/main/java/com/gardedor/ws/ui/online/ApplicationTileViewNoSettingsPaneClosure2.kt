/*
 * Builds the placeholder shown when no levels are defined. Each call returns the root VBox of a
 * new EmptyPane.
 */
package com.gardedor.ws.ui.online

import com.gardedor.ws.ui.common.EmptyPane

import javafx.scene.layout.VBox

internal object ApplicationTileViewNoSettingsPaneClosure2: () -> VBox {

	override operator fun invoke(): VBox {
		val pane : VBox = EmptyPane("NO LEVELS DEFINED", "You must define levels first to retrieve data.", false).root
		return pane
	}

}
