/*
 * Two fault event kinds, each with a numeric code, display color and label.
 */
package com.gardedor.ws.model

import javafx.scene.paint.Color

enum class FaultEventType(val rawValue:Int, val color:Color, val desc:String) {
    EXCEPTION(      1,  Color.web("#F469A9"),   "Exceptions"),
    LEVEL3(         2,  Color.web("#B620E0"),   "Duration"),
}
