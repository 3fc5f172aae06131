/*
 * Wraps the root FlameNode of one flame tree together with the agent and origin database it came
 * from. The id, also returned by toString, is built once at construction as the agent's name, or
 * the hex of agentId when no agent is found, followed by the database in parentheses.
 * getMissingSymbols walks the whole tree recursively and turns every non-zero class id and method
 * id into a class or method symbol.
 */
package com.gardedor.ws.ui.common.flame

import com.gardedor.api.fdbc.Symbol
import com.gardedor.api.fdbc.SymbolType
import com.gardedor.fdbc.SymbolImpl
import com.gardedor.ws.fdbc.database.FlameNode
import com.gardedor.ws.misc.hexString
import com.gardedor.ws.model.findAgent

class FlameGraph(val rootNode: FlameNode,
  val agentId: Long,
  val originDatabase: String) {

  val id = run {
    val agent = findAgent(agentId)

    val name = agent?.agentId?.name ?: hexString(agentId)

    "$name ($originDatabase)"
  }

  private fun collectSymbolsId(node: FlameNode,
    classes: MutableSet<Long>,
    methods: MutableSet<Long>
  ) {
    // The zero test is applied to the truncated Int, so an id whose low 32 bits are all zero is
    // skipped as well.
    if(node.nodeClassId.toInt() != 0) {
      classes.add(node.nodeClassId)
    }
    if(node.nodeMethodId.toInt() != 0) {
      methods.add(node.nodeMethodId)
    }
    for(child in node.children) {
      collectSymbolsId(child, classes, methods)
    }
  }

  fun getMissingSymbols(): Set<Symbol> {
    val methods = mutableSetOf<Long>()
    val classes = mutableSetOf<Long>()

    // Both collections are sets, so an id shared by many nodes yields a single symbol.
    collectSymbolsId(rootNode, classes, methods)

    val missingSymClasses = classes.map {
      SymbolImpl(it, SymbolType.SYMBOL_CLASS)
    }

    val missingSymMethods = methods.map {
      SymbolImpl(it, SymbolType.SYMBOL_METHOD)
    }

    val missingSymbols = mutableSetOf<Symbol>()
    missingSymbols.addAll(missingSymClasses)
    missingSymbols.addAll(missingSymMethods)

    return missingSymbols
  }

  override fun toString(): String {
    return id
  }
}
