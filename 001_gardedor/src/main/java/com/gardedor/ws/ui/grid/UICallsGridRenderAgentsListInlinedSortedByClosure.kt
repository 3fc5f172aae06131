/*
 * Orders agents by name in ascending order; if any names are null, they sort first.
 */
package com.gardedor.ws.ui.grid

import com.gardedor.ws.model.WSAgent

class UICallsGridRenderAgentsListInlinedSortedByClosure : Comparator<WSAgent> {

        override fun compare(a: WSAgent, b: WSAgent): Int {
            return compareValues(a.name, b.name)
        }
    }
