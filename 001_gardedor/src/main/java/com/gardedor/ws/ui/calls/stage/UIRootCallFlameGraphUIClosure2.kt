/*
 * Supplies a new, empty UIFlameGraph each time it is invoked.
 */
package com.gardedor.ws.ui.calls.stage

import com.gardedor.ws.ui.common.flame.UIFlameGraph

object UIRootCallFlameGraphUIClosure2 : () -> UIFlameGraph {
    override fun invoke(): UIFlameGraph {
        return UIFlameGraph()
    }

}
