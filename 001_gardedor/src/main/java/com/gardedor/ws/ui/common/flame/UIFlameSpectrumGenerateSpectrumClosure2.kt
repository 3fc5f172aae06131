/*
 * Builds the top-node list for one flame root: it shares unique names, sorts them four ways and
 * renders each top contributor. The union of the lists is stored under root, and totalCalls is set
 * before a follow-up closure is posted to the JavaFX thread.
 */
package com.gardedor.ws.ui.common.flame

import com.gardedor.ws.fdbc.database.FlameNode
import javafx.application.Platform

internal class UIFlameSpectrumGenerateSpectrumClosure2(internal val spectrum: UIFlameSpectrum, private val root: FlameNode) : Function0<Unit> {

  override fun invoke() {
    compute()
  }

  fun compute(){
    val uniques = HashMap<String, FlameNodeShare>()
    spectrum.extractUniqueNames(root, uniques)

    val nodes = spectrum.extractShares(uniques)
    //collect the top nodes by off-CPU, on-CPU, calls and errors
    val outList = hashSetOf<FlameNodeShare>()
    if (nodes.size > 0) {
      // This caps each top list; for example, 25 nodes with MAX_COMPONENTS 10 give 10.
      val maxNodes = if (nodes.size > spectrum.MAX_COMPONENTS) spectrum.MAX_COMPONENTS else nodes.size
      if (nodes.size > 1){
        // Sorting in place reorders the shared nodes list, so each first() below reads the head of
        // the latest sort.
        nodes.sortWith(UIFlameSpectrumGenerateSpectrumSpecialInlinedSortByDescendingClosure2x1())
      }
      // outList is a set, so a node in several top lists is kept once; its size runs from maxNodes
      // to four times that.
      outList.addAll(nodes.subList(0, maxNodes))
      val topOffCPUNode = nodes.first()
      spectrum.renderTopContributor(topOffCPUNode, TopNodeType.OFF_CPU)

      if (nodes.size > 1){
        nodes.sortWith(UIFlameSpectrumGenerateSpectrumSpecialInlinedSortByDescendingClosure2x2())
      }
      outList.addAll(nodes.subList(0, maxNodes))
      val topOnCPUNode = nodes.first()
      spectrum.renderTopContributor(topOnCPUNode, TopNodeType.ON_CPU)

      if (nodes.size > 1){
        nodes.sortWith(UIFlameSpectrumGenerateSpectrumSpecialInlinedSortByDescendingClosure2x3())
      }
      outList.addAll(nodes.subList(0, maxNodes))
      val topCallsNode = nodes.first()
      spectrum.renderTopContributor(topCallsNode, TopNodeType.CALLS)

      if (nodes.size > 1){
        nodes.sortWith(UIFlameSpectrumGenerateSpectrumSpecialInlinedSortByDescendingClosure2x4())
      }
      outList.addAll(nodes.subList(0, maxNodes))
      val topExc = nodes.first()
      // The error contributor is rendered only when it has at least one error.
      if (topExc.totalErrors > 0){
        spectrum.renderTopContributor(topExc, TopNodeType.EXC)
      }
      spectrum.nodesMap.put(root, ArrayList(outList))
    }

    // With no nodes, outList stays empty, totalCalls becomes 0 and the closure is still posted.
    spectrum.totalCalls = outList.sumOf { it.totalCalls }
    Platform.runLater(UIFlameSpectrumGenerateSpectrumClosure2x6(this, outList))
  }
}
