package com.gardedor.ws.fdbc.database.remote

import com.gardedor.ws.fdbc.database.FlameNode
import com.gardedor.ws.fdbc.database.Flames
import com.gardedor.ws.service.severe

import java.nio.ByteBuffer

// Reads per agent its id, the nodes count and the serialized nodes, and rebuilds the agent's flame graph
internal object RemoteDatabaseGenerateFlameGraphsClosure : (ByteBuffer) -> MutableMap<Long, FlameNode> {

    override fun invoke(buffer: ByteBuffer): MutableMap<Long, FlameNode> {
        val out = HashMap<Long, FlameNode>()
        while (buffer.hasRemaining()) {
            val aid = buffer.long
            val nodesCount = buffer.int
            val nodes = ArrayList<FlameNode>(nodesCount)
            for (i in 0 until nodesCount) {
                nodes.add(FlameNode(buffer))
            }

            val root = Flames.buildFlame(nodes)
            if (root != null)
                out[aid] = root
            else
                severe("Flame graph of agent $aid not built.")
        }

        return out
    }
}
