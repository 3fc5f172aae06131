/*
 * Declares four constants, OFF_CPU, ON_CPU, CALLS and EXC, naming kinds of top node.
 */
package com.gardedor.ws.ui.common.flame

enum class TopNodeType {
  OFF_CPU, ON_CPU, CALLS, EXC
}
