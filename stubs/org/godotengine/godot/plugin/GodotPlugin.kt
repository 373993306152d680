// Stand-in for the Godot engine's Android host: a plugin's base class and what it declares.
package org.godotengine.godot.plugin

import android.app.Activity
import android.util.Log
import org.godotengine.godot.Godot

annotation class UsedByGodot

class SignalInfo(val name: String, vararg val types: Class<*>)

abstract class GodotPlugin(private val godot: Godot) {
    internal val listeners = HashMap<String, MutableList<(Array<out Any?>) -> Unit>>()
    val activity: Activity? get() = godot.activity

    abstract fun getPluginName(): String
    open fun getPluginSignals(): Set<SignalInfo> = emptySet()
    open fun onMainDestroy() {}

    protected fun runOnRenderThread(action: Runnable) = godot.runOnRenderThread(action)

    /** A signal not declared, or whose arguments don't fit, is refused. */
    protected fun emitSignal(name: String, vararg args: Any?) {
        val info = getPluginSignals().firstOrNull { it.name == name }
        if (info == null || info.types.toList() != args.map { it?.javaClass }) {
            Log.w("godot", "Refused signal $name")
            return
        }
        listeners[name]?.forEach { it(args) }
    }
}
