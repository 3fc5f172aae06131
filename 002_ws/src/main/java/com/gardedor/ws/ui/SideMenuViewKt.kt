/*
 * Shares the side-menu button list and forwards view changes to the registered main controller.
 */
package com.gardedor.ws.ui

import com.gardedor.ws.controllersRegistry

import javafx.application.Platform

val actions = mutableListOf<SideMenuView.ActionButton>()

fun setCurrentView(view: UiMain.VIEW) {
    val mwc = controllersRegistry["MAIN_CONTROLLER"] as UiMain
    Platform.runLater { mwc.changeView(view) }
}
