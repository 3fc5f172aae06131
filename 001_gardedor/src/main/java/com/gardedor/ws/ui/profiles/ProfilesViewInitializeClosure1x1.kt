/*
 * Fills a profiles-table name cell with a label whose check-badge icon and hand cursor appear only
 * while the row's profile has an active profile. The bindings to hasActiveProfile update both when
 * that flag changes after the cell is drawn.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.ws.model.SuperProfile
import com.gardedor.ws.ui.common.makeIcon

import javafx.beans.binding.Bindings
import javafx.geometry.Pos
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Label
import javafx.scene.control.TableCell
import javafx.scene.input.MouseEvent

class ProfilesViewInitializeClosure1x1(private val view: ProfilesView) : (TableCell<SuperProfile, String>) -> Unit {
    override fun invoke(cell: TableCell<SuperProfile, String>) {
        // Assumes the row holds a SuperProfile; the cast throws otherwise.
        val sp = cell.tableRow.item as SuperProfile
        cell.alignment = Pos.TOP_LEFT
        cell.contentDisplay = ContentDisplay.GRAPHIC_ONLY

        val label = Label(cell.item)
        label.graphic = makeIcon("/img/streamline-icon-check-badge@32x32.png")
        // The style is recomputed from hasActiveProfile on every change: a hand cursor when
        // active, empty otherwise.
        label.styleProperty().bind(Bindings.createStringBinding({ sp.hasActiveStyle() }, sp.hasActiveProfile))
        label.graphic.visibleProperty().bind(sp.hasActiveProfile)
        label.setOnMouseClicked { event -> sp.openDetailsOnClick(view, event) }
        cell.graphic = label
    }

    private fun SuperProfile.hasActiveStyle(): String {
        return if (hasActiveProfile.get()) "-fx-cursor: hand;" else ""
    }

    private fun SuperProfile.openDetailsOnClick(view: ProfilesView, event: MouseEvent) {
        // Clicks on an inactive profile do nothing.
        if (hasActiveProfile.get()) {
            view.showProfileDetails(this)
        }
    }
}
