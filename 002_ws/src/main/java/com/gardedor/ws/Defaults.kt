/*
 * Holds application-wide fixed settings: refresh and search timings, network timeouts and the
 * manager's ports, dialog spacing, colours for the UI and the online "galaxy" view, and the user's
 * home directory. Most values are compile-time constants; the colours are built once from web hex
 * strings or RGB components.
 */
package com.gardedor.ws

import java.util.concurrent.TimeUnit

import javafx.scene.paint.Color

object Defaults {

    /**
     * Integer timing values; their units are set by the code that reads them, except the two
     * ONLINE_LEVEL constants, whose names mark them as seconds.
     */
    const val ONLINE_DATA_REFRESH_PERIOD = 15
    /**
     * A Double, unlike the integer timings beside it.
     */
    const val KEYSTROKE_SEARCH_DELAY = 300.0
    const val ONLINE_LEVEL0_SECS = 30
    const val ONLINE_LEVEL1_SECS = 60
    const val NEW_PROFILE_LABEL = "new profile"

    // default timeout in millis (4 minutes)
    val REQUEST_TIMEOUT_MILLIS = TimeUnit.MILLISECONDS.convert(240L, TimeUnit.SECONDS)

    // connection timeout in millis (10 secs)
    val CONNECT_TIMEOUT_MILLIS = TimeUnit.MILLISECONDS.convert(10L, TimeUnit.SECONDS).toInt()

    // the UI port of the manager
    const val MANAGER_UI_PORT = 9443

    // the data port of the manager
    const val MANAGER_DATA_PORT = 9000

    const val DIALOG_X_SPACING = 120
    const val DIALOG_Y_SPACING = 200

    // COLORS
    const val COLOR_STEEL = "#F4F6FF"
    /**
     * Each Color is parsed from its hex constant when Defaults is first used, so every caller gets
     * the same instance.
     */
    val colorSteel: Color = Color.web(COLOR_STEEL)
    const val UI_GREEN_WEB = "#25805D"
    const val UI_RED_WEB = "#C23878"
    val UI_GREEN: Color = Color.web(UI_GREEN_WEB)
    val UI_RED: Color = Color.web(UI_RED_WEB)
    val UI_GREY: Color = Color.web("#cccccc")
    /**
     * Mid grey with alpha 0.7, so it stays partly transparent over whatever it is drawn on.
     */
    val MYGRAY = Color.rgb(130, 130, 130, 0.7)
    const val DIALOG_BUTTON_MAX_HEIGHT = 24.0

    // Galaxy (online window) colours
    val galaxyBackground: Color = Color.BLACK
    val galaxyForeground: Color = Color.web("#ffc66d")
    /**
     * Green channel 0.7 at alpha 0.5, a half-transparent green.
     */
    val galaxyLoad: Color = Color.color(0.0, 0.7, 0.0, 0.5)
    val galaxySelection: Color = Color.web("#fafafa")

    /**
     * Falls back to "." (the working directory) when the user.home property is not set.
     */
    val DIR_LOCATION: String = System.getProperty("user.home", ".")
}
