/*
 * Listens for boolean changes and asks the grid to switch the section at a fixed index on or off.
 */
package com.gardedor.ws.ui.grid

import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue

internal class UICallsGridInitializeInlinedForEachLambda1(private val sectionIndex: Int, private val grid: UICallsGrid) : ChangeListener<Boolean> {
        override fun changed(observable: ObservableValue<out Boolean>?, oldValue: Boolean?, newValue: Boolean) {
            grid.switchSection(sectionIndex, newValue)
        }
    }
