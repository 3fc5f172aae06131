/*
 * Holds the single observable set of selected KV metrics that the inspector adds to and watches.
 */
@file:JvmName("UIInspectorKt")

package com.gardedor.ws.ui.inspector

import javafx.collections.FXCollections
import javafx.collections.ObservableSet

val inspectorKVMetrics: ObservableSet<UIKVMetrics.KVMetric> = FXCollections.observableSet<UIKVMetrics.KVMetric>()
