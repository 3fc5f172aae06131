/*
 * Immutable holder pairing a granted flag with its description text.
 */
package com.gardedor.ws.ui.preferences

class Permission(val isGranted: Boolean, val description: String)
