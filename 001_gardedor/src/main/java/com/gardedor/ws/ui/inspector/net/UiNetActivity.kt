/*
 * Shows an application's network links for a time range as a clickable graph of agents and the
 * remote addresses they talk to. retrieveData fetches the links once, then on the JavaFX thread
 * buildGraph turns each agent's SocketLink list into vertices, peers and weighted directed edges.
 * renderGraph then places the vertices randomly inside the pane and draws the edges beneath them.
 * Selecting a vertex dims every other vertex and every edge not touching it, and lists the
 * vertex's peers. graphNodes and graphEdges map graph elements to the shapes of the latest render,
 * so selection styling only reaches what renderGraph last drew.
 */
package com.gardedor.ws.ui.inspector.net

import com.gardedor.api.AgentId
import com.gardedor.common.SocketLink
import com.gardedor.ws.Session
import com.gardedor.ws.model.Application
import com.gardedor.ws.server.TopException
import com.gardedor.ws.service
import com.gardedor.ws.types.TimeRange
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.common.BusyView
import com.gardedor.ws.ui.common.EmptyPane
import com.gardedor.ws.ui.components.PopupMenu
import com.gardedor.ws.ui.inspector.exceptions.UiOccurrenceGraph
import java.util.concurrent.ConcurrentHashMap
import javafx.animation.Animation
import javafx.animation.PauseTransition
import javafx.animation.ScaleTransition
import javafx.application.Platform
import javafx.beans.property.SimpleObjectProperty
import javafx.event.EventHandler
import javafx.fxml.FXML
import javafx.geometry.Pos
import javafx.scene.Cursor
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.control.ListView
import javafx.scene.control.SplitPane
import javafx.scene.input.MouseEvent
import javafx.scene.layout.Pane
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.scene.shape.Circle
import javafx.scene.shape.LineTo
import javafx.scene.shape.MoveTo
import javafx.scene.shape.Path
import javafx.scene.shape.Shape
import javafx.scene.shape.StrokeLineCap
import javafx.scene.shape.StrokeLineJoin
import javafx.scene.text.TextAlignment
import javafx.util.Duration
import org.jgrapht.Graph
import org.jgrapht.alg.drawing.RandomLayoutAlgorithm2D
import org.jgrapht.alg.drawing.model.Box2D
import org.jgrapht.alg.drawing.model.LayoutModel2D
import org.jgrapht.alg.drawing.model.MapLayoutModel2D
import org.jgrapht.alg.drawing.model.Point2D
import org.jgrapht.graph.DirectedWeightedMultigraph

class UiNetActivity(internal val app: Application, internal val timeRange: TimeRange) : View("inspector/Net") {
    @FXML
    internal lateinit var stackPane: StackPane

    @FXML
    private lateinit var splitPane: SplitPane

    @FXML
    private lateinit var uiGraphPane: Pane

    @FXML
    private lateinit var uiPeers: ListView<Peer>
    /**
     * Random placement, so each re-render, including those after a resize, can move every vertex.
     */
    private val layoutAlgorithm = RandomLayoutAlgorithm2D<GraphNode, Edge>()
    private var layout: LayoutModel2D<GraphNode>? = null
    private var graph: Graph<GraphNode, Edge> = DirectedWeightedMultigraph(Edge::class.java)
    /**
     * Vertex positions from the latest layout; renderVertices sets it and renderEdges reads it, so
     * vertices must be rendered first.
     */
    private var graphVertices: Map<GraphNode, Point2D>? = null
    private var graphData: Map<AgentId, List<SocketLink>>? = null
    private var graphNodes: MutableMap<GraphNode, Node> = mutableMapOf()
    private var graphEdges: MutableMap<Edge, Node> = mutableMapOf()
    /**
     * Setting this drives all selection styling through the listener registered in initialize;
     * null means nothing is selected.
     */
    internal val selectedNode: SimpleObjectProperty<GraphNode?> = SimpleObjectProperty<GraphNode?>(null)
    private val busy = BusyView()

    private val settingsPopup: PopupMenu by lazy {
        PopupMenu(180.0).apply {
            addMenuItem(
                  "Manage Aliases...",
                  "streamline-icon-paragraph-normal@32x32.png",
                  action = UiNetActivitySettingsPopupClosure2x1x1(this@UiNetActivity)
            )
        }
    }

    private val exceptions = mutableListOf<TopException>()
    private val graphs = ConcurrentHashMap<String, UiOccurrenceGraph>()

    private var initialized = false

    private val hOffset = 20.0
    private val vOffset = 20.0

    /**
     * The layout box is the pane size minus hOffset, so adding half the offset centres it. For
     * example, a 500-wide pane gives a 480-wide box, and x values from 0 to 480 are drawn from 10
     * to 490.
     */
    private fun scaleX(x: Double): Double = x + (hOffset / 2)

    private fun scaleY(y: Double): Double = y + (vOffset / 2)

    override val root: Parent by fxml()

    override fun initialize() {
        uiPeers.placeholder = EmptyPane("NO NODE SELECTED").root
        uiPeers.setCellFactory {
            UiNetActivityInitializeClosure1x1(this)
        }

        // Re-render only after resizing has paused for a moment
        val pause = PauseTransition(Duration.millis(300.0))
        uiGraphPane.widthProperty().addListener { _, _, newValue ->
            pause.onFinished = EventHandler { renderGraph(newValue.toDouble() - hOffset, uiGraphPane.height - vOffset) }
            pause.playFromStart()
        }

        uiGraphPane.heightProperty().addListener { _, _, newValue ->
            pause.onFinished = EventHandler { renderGraph(uiGraphPane.width - hOffset, newValue.toDouble() - vOffset) }
            pause.playFromStart()
        }

        // Clicking the background clears the selection, but only when something is selected; a
        // vertex hit by the click is selected instead. The click point is turned into each shape's
        // local coordinates before the containment test.
        uiGraphPane.setOnMouseClicked { e ->
            if (selectedNode.get() == null) return@setOnMouseClicked
            graphNodes.forEach { (n, s) ->
                if (s.contains(s.parentToLocal(e.x, e.y))) {
                    selectedNode.set(n)
                    return@setOnMouseClicked
                }
            }
            selectedNode.set(null)
        }

        selectedNode.addListener { _, oldValue, newValue ->
            clearSelectedNode()
            if (newValue != null && oldValue != newValue) {
                updateOpacity(newValue)

                uiPeers.items.addAll(newValue.peers)
            }
        }
    }

    private fun clearSelectedNode() {
        graphNodes.values.forEach { it.opacity = 1.0 }
        graphEdges.values.forEach { it.opacity = 1.0 }
        uiPeers.items.clear()
    }

    private fun renderGraph(width: Double, height: Double) {
        // With no vertices, or a pane under 10 pixels in either direction, the old drawing is left
        // in place. This is also why nothing appears until a resize if the data arrives before the
        // pane has a size.
        if (graph.vertexSet().isEmpty() || width < 10.0 || height < 10.0) return

        uiGraphPane.children.clear()

        layout = MapLayoutModel2D(Box2D(width, height))
        layoutAlgorithm.layout(graph, layout)

        val vertices = renderVertices()
        val edges = renderEdges()

        // Edges are added before vertices so the circles and labels are drawn on top of the lines.
        uiGraphPane.children.addAll(edges)
        uiGraphPane.children.addAll(vertices)

        // The new shapes all start fully opaque, so an existing selection has to be applied again.
        if (selectedNode.get() != null) {
            val o = selectedNode.get()!!
            updateOpacity(o)
        }

        // Once sized, shift each vertex so its circle's centre sits on the layout point
        Platform.runLater {
            vertices.forEach { it.translateX -= it.width / 2 }
            vertices.forEach { it.translateY -= it.height - (it.userData as GraphNode.Type).radius }
        }
    }

    /**
     * Dims everything to 0.1 except the chosen vertex and the edges that start or end at it.
     * clearSelectedNode restores full opacity.
     */
    private fun updateOpacity(currentNode: GraphNode) {
        graphNodes
              .filterNot { it.key == currentNode }
              .values
              .forEach { it.opacity = 0.1 }
        graphEdges
              .filterNot { graph.getEdgeSource(it.key) == currentNode || graph.getEdgeTarget(it.key) == currentNode }
              .values
              .forEach { it.opacity = 0.1 }
    }

    private fun renderEdges(): List<Shape> {
        check(layout != null)
        check(graphVertices != null)

        graphEdges.clear()
        return graph
              .edgeSet()
              .mapNotNull { edge ->
                  val source = graphVertices!![graph.getEdgeSource(edge)] ?: return@mapNotNull null
                  val target = graphVertices!![graph.getEdgeTarget(edge)] ?: return@mapNotNull null

                  val path = Path()
                  path.stroke = Color.BLACK
                  path.strokeLineCap = StrokeLineCap.ROUND
                  path.strokeLineJoin = StrokeLineJoin.ROUND
                  path.strokeWidth = 3.0
                  path.elements.add(MoveTo(scaleX(source.x), scaleY(source.y)))
                  path.elements.add(LineTo(scaleX(target.x), scaleY(target.y)))
                  graphEdges[edge] = path
                  path
              }
    }

    private fun renderVertices(): List<Region> {
        check(layout != null)

        graphNodes.clear()
        // Snapshot of every vertex position, used both here and by renderEdges.
        val layout2D = layout!!.collect()
        graphVertices = layout2D

        return graph.vertexSet().mapNotNull { node ->
            val point2D = layout2D[node] ?: return@mapNotNull null
            val region = renderNode(node).apply {
                layoutX = scaleX(point2D.x)
                layoutY = scaleY(point2D.y)
            }

            region.setOnMouseClicked {
                selectedNode.set(node)
            }

            // A single grow transition is reused per vertex; leaving the vertex stops it and plays
            // a fresh transition back to normal size.
            val scaleUp = ScaleTransition(Duration.millis(100.0), region)

            region.onMouseEntered = EventHandler {
                region.cursor = Cursor.HAND
                scaleUp.toX = 1.5
                scaleUp.toY = 1.5
                scaleUp.play()
            }

            region.onMouseExited = EventHandler {
                region.cursor = Cursor.DEFAULT
                if (scaleUp.status != Animation.Status.STOPPED) {
                    scaleUp.stop()
                }

                ScaleTransition(Duration.millis(100.0), region).apply {
                    toX = 1.0
                    toY = 1.0
                }.play()
            }

            graphNodes[node] = region
            region
        }
    }

    private fun renderNode(graphNode: GraphNode): Region {
        val nodeLabel = run {
            // Shows the alias from the first pair in Session.nodesAliases whose first value equals
            // the label, or the raw label if no pair matches.
            val label = Label(Session.nodesAliases.firstOrNull { it.first == graphNode.label }?.second ?: graphNode.label)
            label.textAlignment = TextAlignment.CENTER
            label.alignment = Pos.CENTER
            label.style = "-fx-background-color: white;"
            label
        }

        val circle = when (graphNode.type) {
            GraphNode.Type.AGENT -> Circle(graphNode.type.radius, Color.web("#2546CF"))
            GraphNode.Type.UNKNOWN -> Circle(graphNode.type.radius, Color.RED)
        }

        circle.stroke = Color.BLACK

        return VBox().apply {
            children.addAll(nodeLabel, circle)
            spacing = 2.0
            alignment = Pos.TOP_CENTER
            // renderGraph reads this type back to get the circle radius when centring the vertex.
            userData = graphNode.type
        }
    }

    private fun buildGraph(data: Map<AgentId, List<SocketLink>>) {
        // Stored even when empty, so graphData always reflects the latest fetch.
        graphData = data
        if (data.isEmpty()) return

        // The largest inbound or outbound value across all links; edge weights are divided by it
        // to fall within 0 to 1. The result defaults to 1 when there are no links at all.
        val maxBoundSize = data.values
              .flatten()
              .map { maxOf(it.inbound, it.outbound) }
              .maxOrNull() ?: 1L

        data.forEach { (agent, connections) ->
            val agentNode = findAgentNodeAndCreateIfEmpty(agent)

            for (conn in connections) {
                val targetIpAddress = conn.remoteAddress.address.hostAddress
                // Every connection is recorded as a peer of its agent, even when it creates no
                // edge.
                agentNode.addPeer(
                      Peer(
                            targetIpAddress,
                            conn.inbound,
                            conn.outbound,
                      )
                )

                // Only connections that sent data get an edge; inbound-only links appear just in
                // the peer list.
                if (conn.outbound <= 0L) continue

                // Prefer another agent owning the remote address, otherwise use an unknown node for it
                val targetGraphNode = data
                      .filterNot { it.key === agent }
                      .filter { entry ->
                          entry.value.any { c -> c.localAddress.address == conn.remoteAddress.address }
                      }
                      .keys
                      .firstOrNull()
                      ?.let { targetAgent -> findAgentNodeAndCreateIfEmpty(targetAgent) }
                      ?: (graph.vertexSet().firstOrNull { it.label == targetIpAddress }
                            ?: run {
                                GraphNode(
                                      targetIpAddress,
                                      GraphNode.Type.UNKNOWN
                                ).also { graph.addVertex(it) }
                            })
                            .apply {
                                // Only a non-agent target gets the reverse peer entry. Inbound and
                                // outbound are swapped here to give that side's view of the same
                                // link.
                                addPeer(
                                      Peer(
                                            conn.localAddress.address.hostAddress,
                                            conn.outbound,
                                            conn.inbound,
                                      )
                                )
                            }

                val originalEdge = Edge(
                      link = conn,
                )

                // The graph allows parallel edges, so each connection to the same target adds its
                // own edge.
                graph.addEdge(
                      agentNode,
                      targetGraphNode,
                      originalEdge,
                )
                // For example, outbound 50 with a maximum of 200 gives a weight of 0.25.
                graph.setEdgeWeight(originalEdge, conn.outbound.toDouble() / maxBoundSize)
            }
        }
    }

    @Suppress("DuplicatedCode")
    fun retrieveData() {
        // The flag is set before the request returns, so later calls never fetch again, even while
        // the first fetch is still running.
        if (initialized) return

        busy.startBusy(stackPane, splitPane)

        initialized = true
        service.getNetActivity(app, timeRange) { _, map ->
            Platform.runLater {
                busy.endBusy(stackPane, splitPane)

                if (map.isEmpty()) {
                    // With no data the whole stack is replaced by a placeholder, so the graph and
                    // peer list are no longer shown.
                    stackPane.children.clear()
                    stackPane.children.add(EmptyPane("NO DATA FOUND").root)
                    return@runLater
                }
                buildGraph(map)
                renderGraph(uiGraphPane.width - hOffset, uiGraphPane.height - vOffset)
            }
        }
    }

    fun onDestroy() {
        exceptions.clear()
        graphs.clear()
    }

    @FXML
    fun showOptions(ev: MouseEvent) {
        (ev.source as StackPane).also {
            // Hiding first lets a repeated click reopen the popup at the clicked StackPane.
            // ev.source must be that StackPane for the cast to succeed.
            Platform.runLater {
                settingsPopup.hide()
                settingsPopup.show(it, PopupMenu.HPosition.LEFT)
            }
        }
    }

    /**
     * Looks up an AGENT vertex by identifier, so every reference to the same agent reuses one
     * vertex. A missing vertex is created with its agentId and added to the graph.
     */
    private fun findAgentNodeAndCreateIfEmpty(agent: AgentId): GraphNode {
        return graph.vertexSet().firstOrNull { it.type == GraphNode.Type.AGENT && it.label == agent.identifier }
              ?: GraphNode(
                    agent.identifier,
                    GraphNode.Type.AGENT,
              ).also {
                  @Suppress("AssignedValueIsNeverRead")
                  it.agentId = agent
                  graph.addVertex(it)
              }
    }
}
