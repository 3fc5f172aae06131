/*
 * Builds cells for a Long column of RootCallWrapper rows. Their only content is the value turned
 * into text by formatedDateTime, with no tooltip or colour.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.ws.misc.formatedDateTime
import com.gardedor.ws.misc.genericCellFactory
import com.gardedor.ws.model.RootCallWrapper
import javafx.scene.control.TableCell
import javafx.scene.control.TableColumn
import javafx.util.Callback

object UIRootCallsInitializeTableViewClosure5 : Callback<TableColumn<RootCallWrapper, Long>, TableCell<RootCallWrapper, Long>> {

	override fun call(it: TableColumn<RootCallWrapper, Long>): TableCell<RootCallWrapper, Long> {
		return genericCellFactory {
			text = item.toLong().formatedDateTime()
		}
	}

}
