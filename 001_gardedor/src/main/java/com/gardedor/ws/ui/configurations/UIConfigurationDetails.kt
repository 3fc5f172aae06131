package com.gardedor.ws.ui.configurations

const val ruleCellHeight = 120.0
