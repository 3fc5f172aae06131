/*
 * Pairs a manager's editable display name with its fixed address, compared by value.
 */
package com.gardedor.ws

data class ManagerConnection(var name: String, val address: String)
