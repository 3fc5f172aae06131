package com.gardedor.ws.ui.calls

import com.gardedor.ws.model.EntryPoint

data class ParamItem(
    val name: String,
    val duration: Long,
    val exceptions: Int,
    val rc: EntryPoint? = null
) {
    val children: MutableList<ParamItem> = ArrayList()
}
