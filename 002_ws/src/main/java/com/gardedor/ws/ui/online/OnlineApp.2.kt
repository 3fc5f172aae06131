package com.gardedor.ws.ui.online

import java.util.concurrent.TimeUnit

val LOAD_PERIOD = TimeUnit.MILLISECONDS.convert(10, TimeUnit.MINUTES)
