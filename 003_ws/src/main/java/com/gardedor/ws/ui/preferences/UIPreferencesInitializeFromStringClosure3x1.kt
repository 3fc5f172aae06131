package com.gardedor.ws.ui.preferences

import com.gardedor.ws.ManagerConnection
import java.util.function.Predicate

// Matches another connection that already uses the given name
internal class UIPreferencesInitializeFromStringClosure3x1(private val connection: ManagerConnection, private val newName: String) : Predicate<ManagerConnection> {
    override fun test(other: ManagerConnection): Boolean {
        return other !== connection && other.name == newName
    }
}
