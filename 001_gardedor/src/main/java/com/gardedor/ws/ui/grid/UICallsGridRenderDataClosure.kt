package com.gardedor.ws.ui.grid

// Fraction of the cell's duration not spent on the CPU.
internal object UICallsGridRenderDataClosure : (UICallsGrid.Cell) -> Double {
        override fun invoke(cell: UICallsGrid.Cell): Double {
            // A zero duration gives 0.0. For example, nDur 200 and onCpu 50 give 0.75.
            return if (cell.nDur > 0) (cell.nDur - cell.onCpu).toDouble() / cell.nDur else 0.0
        }
    }
