/*
 * Builds a 600 ms fade on the tile's application name that goes from transparent to opaque and
 * back, repeating until stopped. Each call returns a new transition without starting it.
 */
package com.gardedor.ws.ui.online

import javafx.animation.Animation
import javafx.animation.FadeTransition
import javafx.util.Duration

internal class ApplicationTileViewAnimationClosure2(private val tile: ApplicationTileView) : () -> FadeTransition {
	override fun invoke(): FadeTransition {
		val animation = FadeTransition(Duration.millis(600.0), tile.applicationName)
			.apply {
				// Auto-reverse makes each cycle run in alternating directions, so one full blink
				// takes 1200 ms.
				isAutoReverse = true
				cycleCount = Animation.INDEFINITE
				fromValue = 0.0
				toValue = 1.0
			}
		return animation
	}
}
