package com.gardedor.ws.service

import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.ApplicationInstance
import com.gardedor.ws.server.ClassMethod
import com.gardedor.ws.server.ServerConnectionApi
import com.gardedor.ws.server.TopMethodsPredicate
import com.gardedor.ws.types.DurationRange
import com.gardedor.ws.types.TimeRange

// Top methods of the application, or of the given agents only
internal class DataServiceFindTopMethodsClosure(
    private val agents: Set<ApplicationInstance.Id>?,
    private val application: Application,
    private val timeRange: TimeRange,
    private val durationRange: DurationRange,
    private val by: TopMethodsPredicate,
    private val callback: (ResponseResult, Map<ClassMethod, Int>) -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        val onResult: (Map<ClassMethod, Int>?, ResponseResult) -> Unit = { methods, r -> callback(r, methods ?: emptyMap()) }
        if (agents.isNullOrEmpty()) {
            connection.findTopMethods(application.id, timeRange, durationRange, by, onResult)
        } else {
            connection.findTopMethods(application.id, agents, timeRange, durationRange, by, onResult)
        }
    }
}
