// Stand-in for the Godot engine's Android host, which can't run on the JVM: it loads the manifest's
// plugins, lets a script call them by name and hear their signals, and has one render thread.
package org.godotengine.godot

import android.app.Activity
import android.content.pm.PackageManager
import java.util.concurrent.Executors
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.UsedByGodot

class Godot(var activity: Activity?) {
    val plugins = LinkedHashMap<String, GodotPlugin>()
    private val renderThread = Executors.newSingleThreadExecutor()

    fun start() {
        val app = activity!!.run { packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA) }
        val meta = app.metaData ?: return
        for (key in meta.keySet().filter { it.startsWith("org.godotengine.plugin.v2.") }) {
            val plugin = Class.forName(meta.getString(key)).getConstructor(Godot::class.java).newInstance(this)
            (plugin as GodotPlugin).let { plugins[it.getPluginName()] = it }
        }
    }

    fun call(plugin: String, method: String, vararg args: Any?): Any? =
        plugins.getValue(plugin).let { target ->
            target.javaClass.methods
                .first { it.name == method && it.parameterCount == args.size && it.isAnnotationPresent(UsedByGodot::class.java) }
                .invoke(target, *args)
        }

    fun connect(plugin: String, signal: String, listener: (Array<out Any?>) -> Unit) {
        plugins.getValue(plugin).listeners.getOrPut(signal) { mutableListOf() } += listener
    }

    fun runOnRenderThread(action: Runnable) = renderThread.execute(action)

    fun onDestroy() {
        plugins.values.forEach { it.onMainDestroy() }
        activity = null
    }
}
