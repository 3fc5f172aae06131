/*
 * Computes, on each call, twice the button's current height minus the parent's height within its
 * own parent.
 */
package com.gardedor.ws.ui.agents

import com.jfoenix.controls.JFXButton
import java.util.concurrent.Callable
import javafx.scene.Parent

internal class UIAgentDetailsAddOverOptionsButtonClosure(private val button: JFXButton,
                                                         private val parent: Parent) : Callable<Double> {
    /**
     * For example, a 30-high button and a 100-high parent give 60 - 100 = -40.
     */
    override fun call(): Double = 2 * button.height - parent.boundsInParent.height

}
