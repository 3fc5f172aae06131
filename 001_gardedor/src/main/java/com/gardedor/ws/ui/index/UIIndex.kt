/*
 * Hosts the chart in a pane loaded from the view's FXML, sizing it to that pane and repainting it
 * when the pane resizes. Requesting a preview installs the full chart first and returns a separate
 * preview chart built from the same sections.
 */
package com.gardedor.ws.ui.index

import com.gardedor.api.fdbc.TimeRange
import com.gardedor.ws.fdbc.database.GridSection
import com.gardedor.ws.ui.ViewController
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

class UIIndex(private val trange: TimeRange) : ViewController("inspector/Index") {
	@FXML private lateinit var rootPane: StackPane
	@FXML private lateinit var idx: VBox
	@FXML private lateinit var indexPane: Pane
	
	override val root: Parent by fxml()
	
	/**
	 * Last installed chart; the resize listeners read this field, so they repaint whichever chart
	 * it currently holds.
	 */
	private var index: Index? = null
	
	override fun initialize() {
	}
	
	private fun setMainIndex(indices: List<GridSection>) {
		with(Index(indices, trange.from, trange.to)) {
			indexPane.children += this
			VBox.setVgrow(this, Priority.ALWAYS)
			index = this
		}
		
		// Binding only changes the canvas size and does not redraw its content; the listeners
		// below call onResize to repaint.
		index?.widthProperty()?.bind(indexPane.widthProperty())
		index?.heightProperty()?.bind(indexPane.heightProperty())
		
		indexPane.widthProperty().addListener { _, _, _ -> index?.onResize() }
		indexPane.heightProperty().addListener { _, _, _ -> index?.onResize() }
	}
	
	/**
	 * The returned preview is not added to any pane here and keeps its constructor size until the
	 * caller sizes it.
	 */
	fun getIndexPreview(indices: List<GridSection>) = setMainIndex(indices).let { Index(indices, trange.from, trange.to, true) }
	
}
