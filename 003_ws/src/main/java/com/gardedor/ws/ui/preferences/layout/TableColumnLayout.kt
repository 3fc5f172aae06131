/*
 * Holds one table column's width share and visibility as observable JavaFX properties, starting at
 * 10.0 and visible, which the layouts store and load.
 */
package com.gardedor.ws.ui.preferences.layout

import javafx.beans.property.BooleanProperty
import javafx.beans.property.DoubleProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleDoubleProperty

class TableColumnLayout(val id: String) {
    val widthPercentage: DoubleProperty = SimpleDoubleProperty(10.0)
    val visible: BooleanProperty = SimpleBooleanProperty(true)
}
