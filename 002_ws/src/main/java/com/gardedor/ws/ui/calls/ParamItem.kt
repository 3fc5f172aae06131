package com.gardedor.ws.ui.calls

import com.gardedor.ws.model.EntryPoint
import com.gardedor.ws.model.RootCallWrapper

data class ParamItem(
    val name: String,
    val duration: Long,
    val exceptions: Int,
    val rc: EntryPoint? = null
) {
    /**
     * Declared in the body, so equals, hashCode and copy ignore children; a copy starts with an
     * empty list.
     */
    val children: MutableList<ParamItem> = ArrayList()

    // The root call a leaf stands for, in the older generation's form
    var rcw: RootCallWrapper? = null
        private set

    constructor(name: String, duration: Long, exceptions: Int, rcw: RootCallWrapper) : this(name, duration, exceptions) {
        this.rcw = rcw
    }
}
