/*
 * Identity transform returning each metric value exactly as received.
 */
package com.gardedor.ws.server

internal object ServerConnectionFindKVMetricsVClosure : (Long) -> Long {

    override fun invoke(value: Long): Long = value

}
