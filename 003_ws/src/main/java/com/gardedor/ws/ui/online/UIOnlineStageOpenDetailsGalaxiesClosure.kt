/*
 * Extractor listing which properties of each attached agent an observable list should watch, so
 * thread-count or load changes fire list updates.
 */
package com.gardedor.ws.ui.online

import com.gardedor.ws.model.Galaxy
import javafx.beans.Observable
import javafx.util.Callback

internal object UIOnlineStageOpenDetailsGalaxiesClosure : Callback<Galaxy.AttachedAgent, Array<Observable>> {
    override fun call(agent: Galaxy.AttachedAgent): Array<Observable> {
        return arrayOf<Observable>(
          agent.currentThreadsCountProperty(),
          agent.currentLoadProperty())
    }
}
