/*
 * Renders each parameter entry of a list as a UiParametersCell graphic and wires that cell's menu
 * actions back to the shared UiInvocationDetails.
 */
package com.gardedor.ws.ui.calls

import javafx.beans.property.StringProperty
import javafx.scene.control.ListCell

class UiInvocationDetailsInitializeClosure1x1(private val details: UiInvocationDetails
) : ListCell<Map.Entry<String, StringProperty>>() {

	override fun updateItem(item: Map.Entry<String, StringProperty>?, empty: Boolean) {
		super.updateItem(item, empty)
		// Cleared first so that a reused cell which has become empty shows no stale graphic.
		graphic = null
		item?.also {
			graphic = UiParametersCell(it.key, it.value.get(),
				UiInvocationDetailsInitializeUpdateItemClosure1x1x1x1(details, it),
				if(details.onGroup!=null) {{details.groupBy(it)}} else null,
				{details.graphExecution(it)}
			).root
		}
	}

}
