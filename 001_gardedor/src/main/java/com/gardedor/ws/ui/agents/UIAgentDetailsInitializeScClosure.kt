/*
 * Turns numbers into time text by treating each number as epoch milliseconds and formatting it
 * with formatTime.
 */
package com.gardedor.ws.ui.agents

import com.gardedor.ws.formatTime
import java.util.Date
import javafx.util.StringConverter

class UIAgentDetailsInitializeScClosure: StringConverter<Number>()
{
    override fun toString(number: Number): String {
        return formatTime.format(Date(number.toLong()))
    }

    /**
     * The conversion only goes one way: any text converts to null.
     */
    override fun fromString(string: String): Number? {
        return null
    }
}
