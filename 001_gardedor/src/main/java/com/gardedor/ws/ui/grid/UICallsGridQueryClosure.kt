/*
 * Handles a grid query result by summing nCalls over every section in every map entry. On the FX
 * thread it then either reports zeros without touching the grid when the map is empty, or resets
 * the grid and reports the count and total.
 */
package com.gardedor.ws.ui.grid

import com.gardedor.ws.fdbc.database.GridSection
import com.gardedor.ws.fdbc.database.ResponseResult
import javafx.application.Platform

internal class UICallsGridQueryClosure(private val grid: UICallsGrid, private val onResult: (Int, Long) -> Unit) : (ResponseResult, Map<Long, List<GridSection>>) -> Unit {
        override fun invoke(responseResult: ResponseResult, gridSections: Map<Long, List<GridSection>>) {
            var nRootCalls = 0L
            gridSections.values.forEach { v -> v.forEach { nRootCalls += it.nCalls } }

            Platform.runLater {
                if (gridSections.isEmpty()) {
                    onResult(0, 0L)
                } else {
                    grid.reset(gridSections)
                    // The first number counts map entries, not sections: two keys with three
                    // sections each report 2.
                    onResult(gridSections.size, nRootCalls)
                }
            }
        }
    }
