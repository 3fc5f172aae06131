/*
 * Global set of chosen KV metrics, shared by the inspector views and dialogs.
 */
@file:JvmName("InspectorViewKt")

package com.gardedor.ws.ui.inspector

import javafx.collections.FXCollections
import javafx.collections.ObservableSet

val inspectorKVMetrics: ObservableSet<UiKVMetrics.KVMetric> = FXCollections.observableSet<UiKVMetrics.KVMetric>()
