/*
 * Returns each AttachedAgent's thread-count and load properties, the form a JavaFX list extractor
 * takes, so changes to either count as list updates.
 */
package com.gardedor.ws.ui.online

import javafx.beans.Observable
import javafx.util.Callback
import com.gardedor.ws.model.Galaxy

internal object UIOnlineStageOpenDetailsGalaxiesClosure : Callback<Galaxy.AttachedAgent, Array<Observable>> {
    override fun call(param: Galaxy.AttachedAgent): Array<Observable> =
            arrayOf<Observable>(param.currentThreadsCountProperty(), param.currentLoadProperty())
}
