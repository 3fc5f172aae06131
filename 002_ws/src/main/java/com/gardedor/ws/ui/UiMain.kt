package com.gardedor.ws.ui

const val MAIN_CONTROLLER = "MAIN_CONTROLLER"
