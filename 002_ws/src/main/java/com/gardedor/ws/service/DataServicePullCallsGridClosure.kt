package com.gardedor.ws.service

import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.ApplicationInstance
import com.gardedor.ws.model.GridCell
import com.gardedor.ws.server.ServerConnectionApi
import com.gardedor.ws.types.TimeRange

internal class DataServicePullCallsGridClosure(
    private val application: Application,
    private val sectionCnt: Int,
    private val timeRange: TimeRange,
    private val durWidthMillis: Int,
    private val result: MutableMap<ApplicationInstance, List<GridCell>>,
    private val callback: (ResponseResult, Map<ApplicationInstance, List<GridCell>>) -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.getCallsGrid(application, sectionCnt, timeRange, durWidthMillis) { grid, r ->
            grid?.forEach { (instance, cells) -> result[instance] = cells.filterNotNull() }
            callback(r ?: ResponseResult.ERROR, result)
        }
    }
}
