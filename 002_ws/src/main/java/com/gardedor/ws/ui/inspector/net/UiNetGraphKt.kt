/*
 * Fixed colours for the inbound and outbound series, shared across the module.
 */
@file:JvmName("UiNetGraphKt")

package com.gardedor.ws.ui.inspector.net

import javafx.scene.paint.Color

internal val inboundColor = Color.web("#0091FF")
internal val outboundColor = Color.web("#F7B500")
