/*
 * Holds the fallback name RootCall uses for its thread.
 */
@file:JvmName("RootCallKt")

package com.gardedor.ws.fdbc.database

const val defaultThreadName = "unknown"
