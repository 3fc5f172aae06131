/*
 * Supplies a new 400-wide arrowed popup whose body children are spaced 1 apart.
 */
package com.gardedor.ws.ui.online

import com.gardedor.ws.ui.components.ArrowedPopup

internal object FaultLogViewPopupClosure2 : () -> ArrowedPopup {
	override fun invoke(): ArrowedPopup = ArrowedPopup(400.0).also {
		it.body.spacing = 1.0
	}
}
