/*
 * When the observed string changes to a key whose connection is non-null, puts that connection's
 * address into the logon's IP field on the FX thread.
 */
package com.gardedor.ws.ui

import com.gardedor.ws.ManagerConnection
import javafx.application.Platform
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue

internal class UILogonInitializeClosure3<T>(private val logon: UILogon, private val connKeys: HashMap<String?, ManagerConnection?>) : ChangeListener<String> {
    override fun changed(o: ObservableValue<out String>?, ov: String?, nv: String?) {
        connKeys[nv]?.let { Platform.runLater { logon.connectionIP.text = it.address } }
    }
}
