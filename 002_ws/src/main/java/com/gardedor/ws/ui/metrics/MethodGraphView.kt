package com.gardedor.ws.ui.metrics

import com.gardedor.ws.model.ApplicationInstance

internal val ALL_AGENTS = ApplicationInstance.Id(0)
