// Stand-in for Cafe Bazaar's Poolakey library, which no reachable registry serves: it works through BazaarStore.
package ir.cafebazaar.poolakey

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.activity.result.ActivityResultRegistry
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.entity.PurchaseInfo
import ir.cafebazaar.poolakey.entity.SkuDetails
import ir.cafebazaar.poolakey.request.PurchaseRequest

class Connection internal constructor(internal val answers: ConnectionCallback) {
    internal var live = false

    fun disconnect() {
        live = false
        BazaarStore.connections -= this
    }
}

class ConnectionCallback {
    internal var succeed = {}
    internal var failed = {}
    internal var lost = {}
    fun connectionSucceed(block: () -> Unit) { succeed = block }
    fun connectionFailed(block: () -> Unit) { failed = block }
    fun disconnected(block: () -> Unit) { lost = block }
}

class SkuDetailsCallback {
    internal var succeed: (List<SkuDetails>) -> Unit = {}
    internal var failed = {}
    fun getSkuDetailsSucceed(block: (List<SkuDetails>) -> Unit) { succeed = block }
    fun getSkuDetailsFailed(block: () -> Unit) { failed = block }
}

/**
 * In this stub purchaseFailed drops its block, so a purchase never fails through it; Poolakey
 * calls that block when the purchase flow fails.
 */
class PurchaseCallback {
    internal var began = {}
    internal var failedToBegin = {}
    internal var succeed: (PurchaseInfo) -> Unit = {}
    internal var canceled = {}
    fun purchaseFlowBegan(block: () -> Unit) { began = block }
    fun failedToBeginFlow(block: () -> Unit) { failedToBegin = block }
    fun purchaseSucceed(block: (PurchaseInfo) -> Unit) { succeed = block }
    fun purchaseCanceled(block: () -> Unit) { canceled = block }
    /** This store has no failing outcome. */
    fun purchaseFailed(block: () -> Unit) {}
}

class PurchaseQueryCallback {
    internal var succeed: (List<PurchaseInfo>) -> Unit = {}
    internal var failed = {}
    fun querySucceed(block: (List<PurchaseInfo>) -> Unit) { succeed = block }
    fun queryFailed(block: () -> Unit) { failed = block }
}

class ConsumeCallback {
    internal var succeed = {}
    internal var failed = {}
    fun consumeSucceed(block: () -> Unit) { succeed = block }
    fun consumeFailed(block: () -> Unit) { failed = block }
}

/**
 * This stub ignores config, so no purchase signature is checked against the given public key,
 * unlike Poolakey, which verifies purchases locally when SecurityCheck.Enable is set.
 */
class Payment(private val context: Context, config: PaymentConfiguration) {
    private var connection: Connection? = null
    private val connected get() = connection?.live == true

    fun connect(callback: ConnectionCallback.() -> Unit): Connection {
        val created = Connection(ConnectionCallback().apply(callback))
        connection = created
        if (!BazaarStore.running) {
            created.answers.failed()
        } else {
            created.live = true
            BazaarStore.connections += created
            created.answers.succeed()
        }
        return created
    }

    fun getInAppSkuDetails(skuIds: List<String>, callback: SkuDetailsCallback.() -> Unit) {
        val answers = SkuDetailsCallback().apply(callback)
        if (connected) answers.succeed(skuIds.mapNotNull { BazaarStore.catalog[it] }) else answers.failed()
    }

    /** The payment screen isn't drawn; its result arrives later on the main looper. */
    fun purchaseProduct(registry: ActivityResultRegistry, request: PurchaseRequest, callback: PurchaseCallback.() -> Unit) {
        val answers = PurchaseCallback().apply(callback)
        val current = connection
        if (current?.live != true || request.productId !in BazaarStore.catalog) return answers.failedToBegin()
        answers.began()
        Handler(Looper.getMainLooper()).post {
            if (!current.live) return@post
            val bought = BazaarStore.pay(context.packageName, request)
            if (bought == null) answers.canceled() else answers.succeed(bought)
        }
    }

    fun getPurchasedProducts(callback: PurchaseQueryCallback.() -> Unit) {
        val answers = PurchaseQueryCallback().apply(callback)
        if (connected) answers.succeed(BazaarStore.purchases.toList()) else answers.failed()
    }

    fun consumeProduct(purchaseToken: String, callback: ConsumeCallback.() -> Unit) {
        val answers = ConsumeCallback().apply(callback)
        if (connected && BazaarStore.purchases.removeIf { it.purchaseToken == purchaseToken }) answers.succeed() else answers.failed()
    }
}
