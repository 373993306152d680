/*
 * Plays one scripted billing session through GameHost and prints each billing_event as a game
 * script would hear it. The local ask makes one plugin call and then pulls a fixed number of
 * events, so each count must match that call's answers. A count that is too high fails after
 * GameHost's five-second wait.
 */
package ir.garvezo.bazaar

import ir.cafebazaar.poolakey.BazaarStore
import ir.cafebazaar.poolakey.entity.SkuDetails
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The example: a game selling two products. */
@RunWith(RobolectricTestRunner::class)
class BillingExample {
    @Test
    fun run() {
        // Built before the catalog is filled, since its init clears the catalog.
        val game = GameHost()
        fun ask(answers: Int, method: String, vararg args: Any?) {
            game.call(method, *args)
            repeat(answers) { game.next().let { (kind, payload) -> println("billing_event $kind $payload") } }
        }
        // As a developer enters them in the store's panel.
        BazaarStore.catalog["coins_100"] = SkuDetails("coins_100", "inapp", "50,000 Rial", "100 coins")
        BazaarStore.catalog["no_ads"] = SkuDetails("no_ads", "inapp", "120,000 Rial", "No ads")

        println("receipt_format ${game.call("receipt_format")}")
        ask(1, "connect_service", game.publicKey)
        ask(1, "query_skus", arrayOf("coins_100", "no_ads"), "skus-1")
        ask(2, "purchase", "coins_100", "0123456789abcdef".repeat(3), "buy-1")
        ask(1, "query_owned", "owned-1")
        ask(1, "consume", "no-such-purchase", "consume-1")
        game.destroy()
    }
}
