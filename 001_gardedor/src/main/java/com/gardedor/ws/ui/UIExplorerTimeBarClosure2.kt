/*
 * Supplies a time bar built with false and limited to the database's stored time range.
 */
package com.gardedor.ws.ui

import com.gardedor.ws.service.databaseRangeTime
import com.gardedor.ws.ui.common.UITimeBar

internal object UIExplorerTimeBarClosure2 : () -> UITimeBar {
    override fun invoke(): UITimeBar {
        return UITimeBar(false).also {
            it.limitTimeRange(databaseRangeTime)
        }
    }
}
