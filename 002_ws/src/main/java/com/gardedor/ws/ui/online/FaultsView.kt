package com.gardedor.ws.ui.online

private const val maxTilesCount = 6
