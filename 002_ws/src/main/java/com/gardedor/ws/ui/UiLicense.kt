package com.gardedor.ws.ui

import com.gardedor.ws.model.Application
import java.util.concurrent.ConcurrentHashMap

internal val managerStoredMapping = ConcurrentHashMap<Application, Int>()
