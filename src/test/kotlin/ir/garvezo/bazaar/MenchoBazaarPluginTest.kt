/*
 * Checks the MenchoBazaar plugin end to end through GameHost. Each test makes script calls, sets
 * BazaarStore's catalog, key or running flag, and asserts the billing_event kinds, payloads and
 * their order. connected is the common start: it puts gem in the catalog and connects with the
 * fixture's valid public key.
 */
package ir.garvezo.bazaar

import android.util.Base64
import androidx.activity.ComponentActivity
import ir.cafebazaar.poolakey.BazaarStore
import ir.cafebazaar.poolakey.entity.SkuDetails
import java.security.Signature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MenchoBazaarPluginTest {
    private val game = GameHost()
    /**
     * 48 lowercase hex characters; the upper-case form is expected to be refused.
     */
    private val orderId = "0123456789abcdef".repeat(3)

    private fun connected(): GameHost {
        BazaarStore.catalog["gem"] = SkuDetails("gem", "inapp", "1", "Gem")
        game.call("connect_service", game.publicKey)
        game.expect("connected")
        return game
    }

    @Test
    fun loadsFromManifestWithItsSignal() {
        val plugin = game.godot.plugins.getValue("MenchoBazaar")
        assertTrue(plugin is MenchoBazaarPlugin)
        val signal = plugin.getPluginSignals().single()
        assertEquals("billing_event", signal.name)
        // Two String arguments, so every emit must pass exactly two Strings or
        // GodotPlugin.emitSignal drops it.
        assertEquals(listOf(String::class.java, String::class.java), signal.types.toList())
    }

    @Test
    fun receiptFormat() = assertEquals("bazaar-signed-v1", game.call("receipt_format"))

    @Test
    fun connectServiceTakesOnlyAnRsaKeyAndKeepsIt() {
        game.call("connect_service", "bm90IGEga2V5")
        game.expect("connection_failed")
        connected()
        // Once kept, another key only reconnects.
        game.call("connect_service", "bm90IGEga2V5")
        game.expect("connected")
    }

    @Test
    fun reconnectNeedsAStoredKey() {
        game.call("reconnect")
        game.expect("connection_failed")
        connected().call("reconnect")
        game.expect("connected")
    }

    @Test
    fun callsBeforeConnectingFail() {
        game.call("query_skus", arrayOf("gem"), "1")
        game.call("purchase", "gem", orderId, "2")
        game.call("query_owned", "3")
        game.call("consume", "token-12345", "4")
        game.expect("sku_failed", "purchase_failed", "owned_failed", "consume_failed")
    }

    @Test
    fun querySkusKeepsTheOrderAsked() {
        BazaarStore.catalog["coin"] = SkuDetails("coin", "inapp", "2", "Coin")
        // none is not in the catalog, and the answer holds only coin and gem; the store's
        // mapNotNull drops unknown ids.
        connected().call("query_skus", arrayOf("coin", "none", "gem"), "r1")
        val (kind, payload) = game.next()
        assertEquals("sku_details", kind)
        val items = payload.getJSONArray("items")
        assertEquals(listOf("coin", "gem"), List(items.length()) { items.getJSONObject(it).getString("sku") })
        game.call("query_skus", Array(101) { "gem" }, "r2")
        game.expect("sku_failed")
    }

    @Test
    fun unpaidPurchaseIsCancelledAndOnlyOneIsOpen() {
        connected().call("purchase", "gem", orderId.uppercase(), "1")
        game.expect("purchase_failed")
        // Trace: 2 opens and its payment is posted to the main looper; 3 is refused while 2 is
        // open; once next runs the looper, pay finds no signing key and returns null, so 2 is
        // cancelled last.
        game.call("purchase", "gem", orderId, "2")
        game.call("purchase", "gem", orderId, "3")
        val answers = List(3) { game.next().let { it.first to it.second.getString("requestId") } }
        assertEquals(listOf("purchase_opened" to "2", "purchase_failed" to "3", "purchase_cancelled" to "2"), answers)
    }

    @Test
    fun paidPurchaseIsSignedOwnedAndConsumedOnce() {
        BazaarStore.signingKey = game.keys.private
        connected().call("purchase", "gem", orderId, "1")
        game.expect("purchase_opened")
        val (kind, payload) = game.next()
        assertEquals("purchase_succeeded", kind)
        val receipt = payload.getJSONObject("purchase")
        assertEquals(orderId, receipt.getString("payload"))
        // The store signs the bytes of originalJson with SHA1withRSA, so the fixture's public key
        // must verify the receipt's signature over exactly that string.
        assertTrue(Signature.getInstance("SHA1withRSA").run {
            initVerify(game.keys.public)
            update(receipt.getString("originalJson").toByteArray())
            verify(Base64.decode(receipt.getString("dataSignature"), Base64.DEFAULT))
        })
        game.call("query_owned", "2")
        val owned = game.next().second.getJSONArray("items").getJSONObject(0)
        assertEquals(receipt.toString(), owned.toString())
        val token = receipt.getString("purchaseToken")
        game.call("consume", token, "3")
        // The first consume removes the purchase from BazaarStore, so the same token fails the
        // second time; short is expected to fail as well.
        game.call("consume", token, "4")
        game.call("consume", "short", "5")
        game.expect("consume_succeeded", "consume_failed", "consume_failed")
    }

    @Test
    fun storeGoingAwayReleasesThePurchase() {
        // The store stops before the payment screen answers.
        connected().call("purchase", "gem", orderId, "1")
        // Stopping the store disconnects its live connections and fires their disconnected
        // callbacks. The posted payment then sees its connection dead and never answers, so no
        // cancel follows purchase_opened.
        BazaarStore.running = false
        game.expect("purchase_opened", "disconnected")
        BazaarStore.running = true
        game.call("reconnect")
        game.expect("connected")
        // Opening again shows the lost purchase no longer counts as the open one.
        game.call("purchase", "gem", orderId, "2")
        game.expect("purchase_opened")
    }

    @Test
    fun destroyedActivityEndsAllAndForgetsTheKey() {
        connected().call("purchase", "gem", orderId, "1")
        game.destroy()
        // purchase_opened was queued when the purchase began, before destroy; quiet then checks
        // that nothing follows it.
        game.expect("purchase_opened")
        assertTrue(game.quiet())
        game.call("connect_service", game.publicKey)
        game.call("reconnect")
        game.expect("connection_failed", "connection_failed")
        // A new activity: the old key is gone, so the bad key passed now is checked.
        game.godot.activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        game.call("connect_service", "bm90IGEga2V5")
        game.expect("connection_failed")
    }
}
