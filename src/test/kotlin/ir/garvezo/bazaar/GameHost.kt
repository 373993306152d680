/*
 * Builds the fixture the tests share: an RSA key pair, an activity, Godot started on it with the
 * manifest's plugins, and a queue filled by MenchoBazaar's billing_event signal. Tests call plugin
 * methods through call and read answers with next, expect or quiet. Each of these runs the main
 * looper first, so answers posted there get delivered.
 */
package ir.garvezo.bazaar

import android.os.Looper
import android.util.Base64
import androidx.activity.ComponentActivity
import ir.cafebazaar.poolakey.BazaarStore
import java.security.KeyPairGenerator
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.godotengine.godot.Godot
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The host's part: the game's activity, Godot started on it, a script hearing billing_event. */
class GameHost {
    /**
     * The public half, base64 without line breaks, is what connect_service receives; tests hand
     * the private half to BazaarStore.signingKey to get signed purchases.
     */
    val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    val publicKey: String = Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP)
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    val godot = Godot(activity.get()).apply { start() }
    private val events = LinkedBlockingQueue<Pair<String, JSONObject>>()

    /**
     * BazaarStore is a single shared object, so each fixture resets what an earlier one left
     * before it starts listening.
     */
    init {
        // The store starts empty.
        BazaarStore.run { running = true; catalog.clear(); purchases.clear(); signingKey = null }
        godot.connect("MenchoBazaar", "billing_event") { events += it[0] as String to JSONObject(it[1] as String) }
    }

    fun call(method: String, vararg args: Any?) = godot.call("MenchoBazaar", method, *args)

    /** The next billing_event, letting the main looper run until one arrives. */
    fun next(): Pair<String, JSONObject> {
        // Works in rounds for up to five seconds: run everything queued on the main looper, then
        // wait 10 ms for an event.
        val deadline = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            events.poll(10, TimeUnit.MILLISECONDS)?.let { return it }
        }
        throw AssertionError("no billing_event")
    }

    fun expect(vararg kinds: String) = assertEquals(kinds.toList(), List(kinds.size) { next().first })

    /** True when no billing_event arrives once the main looper has run. */
    fun quiet(): Boolean {
        shadowOf(Looper.getMainLooper()).idle()
        return events.poll(300, TimeUnit.MILLISECONDS) == null
    }

    fun destroy() {
        godot.onDestroy()
        activity.destroy()
    }
}
