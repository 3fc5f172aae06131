package com.gardedor.ws.service

import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.Symbol
import com.gardedor.ws.server.ExecutionGroup
import com.gardedor.ws.server.ServerConnectionApi
import com.gardedor.ws.types.ParameterCondition
import com.gardedor.ws.types.TimeRange

internal class DataServicePullMethodExecutionsGroupClosure(
    private val application: Application,
    private val timeRange: TimeRange,
    private val clazz: Symbol.Id,
    private val method: Symbol.Id,
    private val parameters: ParameterCondition,
    private val callback: (ResponseResult, List<ExecutionGroup>) -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.findMethodExecutionsGroup(application, timeRange, clazz, method, parameters) { groups, r ->
            callback(r, groups ?: emptyList())
        }
    }
}
