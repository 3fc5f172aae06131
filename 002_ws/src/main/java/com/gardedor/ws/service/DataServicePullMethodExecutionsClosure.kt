package com.gardedor.ws.service

import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.ApplicationInstance
import com.gardedor.ws.model.MethodExecution
import com.gardedor.ws.model.Symbol
import com.gardedor.ws.server.ServerConnectionApi
import com.gardedor.ws.types.ParameterCondition
import com.gardedor.ws.types.TimeRange

// Executions of a method, by application instance id
internal class DataServicePullMethodExecutionsClosure(
    private val application: Application,
    private val timeRange: TimeRange,
    private val clazz: Symbol.Id,
    private val method: Symbol.Id,
    private val params: ParameterCondition?,
    private val callback: (ResponseResult, Map<ApplicationInstance.Id, List<MethodExecution>>) -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.findMethodExecutions(application, timeRange, clazz, method, params) { executions, r ->
            callback(r, executions?.mapKeys { it.key.id } ?: emptyMap())
        }
    }
}
