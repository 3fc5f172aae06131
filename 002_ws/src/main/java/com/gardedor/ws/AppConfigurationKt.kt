/*
 * Private string constants: a logger name, plus the root preference node name and the key names
 * for stored settings such as version, connections, update checks and primary window size.
 */
package com.gardedor.ws

private const val LOGGER = "logger"

/* PREFERENCES KEYS */
private const val ROOT_NODE = "gardedor"
private const val VERSION = "version"
private const val CONNECTIONS = "CONNECTIONS"
private const val AUTOCHECK_FOR_UPDATES = "AUTOCHECK_FOR_UPDATES"
private const val PRIMARY_STAGE_WIDTH = "PRIMARY_STAGE_WIDTH"
private const val PRIMARY_STAGE_HEIGHT = "PRIMARY_STAGE_HEIGHT"
private const val AUTO_SUBSCRIBE = "AUTO_SUBSCRIBE"
