package com.gardedor.ws.fdbc.database

/**
 * The AbstractInvocation interface represents an invocation with basic information about the agent.
 *
 * @property agentId the ID of the agent executing the invocation
 * @property value the value associated with the invocation
 */
interface AbstractInvocation {
  val timestamp: Long
  /**
   * Returns the ID of the agent.
   *
   * @return The ID of the agent.
   */
  val agentId: Long

  /**
   * The only mutable member, so implementers must allow reassignment.
   */
  var value: Long

}
