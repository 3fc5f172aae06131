/*
 * Graph edge that carries a SocketLink and inherits JGraphT weight support.
 */
package com.gardedor.ws.ui.inspector.net

import com.gardedor.common.SocketLink
import org.jgrapht.graph.DefaultWeightedEdge

class Edge(val link: SocketLink) : DefaultWeightedEdge()
