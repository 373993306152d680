/*
 * Connects a Godot game to the Poolakey billing library and reports results back through one
 * billing_event signal, which carries an event kind and a JSON payload. Each exposed call moves
 * onto the activity's UI thread and checks the shared ready flag and Payment instance. It then
 * calls Poolakey and turns the library's callbacks into events. connect_service has to run first,
 * because it validates and stores the RSA key that reconnect needs to build the Payment and its
 * connection. The epoch counter keeps stale connection callbacks from acting, and purchaseOpen
 * keeps two purchases from overlapping.
 */
package ir.garvezo.bazaar

import android.util.Base64
import androidx.activity.ComponentActivity
import ir.cafebazaar.poolakey.Connection
import ir.cafebazaar.poolakey.Payment
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.config.SecurityCheck
import ir.cafebazaar.poolakey.entity.PurchaseInfo
import ir.cafebazaar.poolakey.entity.SkuDetails
import ir.cafebazaar.poolakey.request.PurchaseRequest
import java.security.KeyFactory
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.atomic.AtomicBoolean
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot
import org.json.JSONArray
import org.json.JSONObject

class MenchoBazaarPlugin(godot: Godot) : GodotPlugin(godot) {
    /**
     * Set by reconnect and cleared when the connection is lost or the activity is destroyed; every
     * billing call reads it together with ready.
     */
    private var payment: Payment? = null
    /**
     * Stored only when its own attempt is still current, so that connectionLost and onMainDestroy
     * can disconnect it later.
     */
    private var connection: Connection? = null
    /**
     * An empty value means no key has been accepted yet. reconnect refuses to run while it is
     * empty, and connect_service stops validating once it is set.
     */
    private var publicKey = ""
    // Bumped on every connect attempt and teardown; callbacks from an older attempt are ignored.
    private var epoch = 0
    /**
     * Becomes true only through connectionSucceed for the current epoch; while it is false, every
     * billing call emits its failure event.
     */
    private var ready = false
    /**
     * Blocks a second connect while one is in flight; in that case reconnect returns without
     * emitting anything.
     */
    private var connecting = false
    /**
     * Atomic because purchase claims it on the caller's thread before switching to the UI thread,
     * which allows at most one open purchase flow.
     */
    private val purchaseOpen = AtomicBoolean(false)
    override fun getPluginName() = "MenchoBazaar"
    override fun getPluginSignals(): Set<SignalInfo> =
        setOf(SignalInfo("billing_event", String::class.java, String::class.java))
    /**
     * Adds requestId to values, replacing any existing key of that name, then emits on the render
     * thread. Example: event("sku_failed", "r1") emits kind "sku_failed" with payload
     * {"requestId":"r1"}.
     */
    private fun event(kind: String, requestId: String = "", values: JSONObject = JSONObject()) {
        values.put("requestId", requestId)
        val payload = values.toString()
        runOnRenderThread { emitSignal("billing_event", kind, payload) }
    }

    /**
     * Flattens a purchase into JSON. purchaseState is written as its enum name, and originalJson
     * and dataSignature are passed through unchanged.
     */
    private fun receipt(value: PurchaseInfo): JSONObject =
        JSONObject()
            .put("packageName", value.packageName)
            .put("productId", value.productId)
            .put("purchaseToken", value.purchaseToken)
            .put("payload", value.payload)
            .put("purchaseState", value.purchaseState.name)
            .put("originalJson", value.originalJson)
            .put("dataSignature", value.dataSignature)

    /**
     * Constant string returned to the Godot side; no state here changes it.
     */
    @UsedByGodot
    fun receipt_format() = "bazaar-signed-v1"

    @UsedByGodot
    fun connect_service(rsaPublicKey: String) {
        // Without an activity there is no UI thread to post to, so the failure is emitted straight
        // from the caller's thread.
        val activity = activity ?: return event("connection_failed")
        activity.runOnUiThread {
            // Once a key is stored, the argument is neither checked nor used; the call only
            // reconnects with the stored key.
            if (publicKey.isNotEmpty()) return@runOnUiThread reconnect()
            try {
                // The key is accepted only if it decodes from Base64 into an X.509 key spec that
                // KeyFactory parses as an RSA public key. The trimmed text is what gets stored.
                val decoded = Base64.decode(rsaPublicKey.trim(), Base64.DEFAULT)
                val key =
                    KeyFactory.getInstance("RSA")
                        .generatePublic(X509EncodedKeySpec(decoded))
                require(key is RSAPublicKey)
                publicKey = rsaPublicKey.trim()
                reconnect()
            } catch (_: Exception) {
                // Any decoding or parsing failure leaves publicKey empty, so a later call can try
                // again with another key.
                ready = false
                event("connection_failed")
            }
        }
    }

    /**
     * Only the attempt that is still current acts. Bumping epoch first turns any later callback
     * from the same attempt into a no-op, so each attempt emits at most one loss event.
     */
    private fun connectionLost(attempt: Int, kind: String) {
        if (attempt != epoch) return
        epoch += 1
        ready = false
        connecting = false
        // Releases the purchase guard so a flow cut off by the loss does not block the next
        // purchase; that flow's own callbacks fail the epoch check.
        purchaseOpen.set(false)
        val old = connection
        connection = null
        payment = null
        // disconnect is called on the old connection only on failure; a "disconnected" report just
        // drops the reference.
        if (kind == "connection_failed" && old != null) {
            try {
                old.disconnect()
            } catch (_: Exception) {
            }
        }
        event(kind)
    }

    @UsedByGodot
    fun reconnect() {
        val activity = activity ?: return event("connection_failed")
        activity.runOnUiThread {
            // The checks run in order: no key fails, an attempt in flight is silent, and an
            // existing connection re-reports "connected".
            if (publicKey.isEmpty()) return@runOnUiThread event("connection_failed")
            if (connecting) return@runOnUiThread
            if (ready) return@runOnUiThread event("connected")
            connecting = true
            // Example: with epoch at 3 the attempt becomes 4. If onMainDestroy bumps epoch to 5
            // before success arrives, the success callback is ignored and ready stays false.
            val attempt = ++epoch
            try {
                val current =
                    this.activity ?: throw IllegalStateException("Missing activity")
                val created =
                    Payment(
                        current,
                        PaymentConfiguration(SecurityCheck.Enable(publicKey), false),
                    )
                payment = created
                val newConnection = created.connect {
                    connectionSucceed {
                        if (attempt == epoch) {
                            connecting = false
                            ready = true
                            event("connected")
                        }
                    }
                    connectionFailed {
                        connectionLost(attempt, "connection_failed")
                    }
                    disconnected {
                        connectionLost(attempt, "disconnected")
                    }
                }
                // A callback may already have run connectionLost for this attempt before connect
                // returned. In that case epoch has moved on, and the new connection is
                // disconnected instead of stored.
                if (attempt == epoch) connection = newConnection else newConnection.disconnect()
            } catch (_: Exception) {
                // Resets connecting through connectionLost, so a later reconnect is not blocked by
                // this failed attempt.
                connectionLost(attempt, "connection_failed")
            }
        }
    }

    @UsedByGodot
    fun query_skus(productIds: Array<String>, requestId: String) {
        val activity =
            activity ?: return event("sku_failed", requestId)
        activity.runOnUiThread {
            val current = payment
            // Lists of more than 100 ids are rejected before the library is called.
            if (!ready || current == null || productIds.size > 100)
                return@runOnUiThread event("sku_failed", requestId)
            try {
                current.getInAppSkuDetails(productIds.toList()) {
                    // Each SkuDetails becomes a row with sku, type, price and title. The payload
                    // is {"items":[...],"requestId":...}.
                    getSkuDetailsSucceed { values: List<SkuDetails> ->
                        val rows = JSONArray()
                        values.forEach {
                            rows.put(
                                JSONObject()
                                    .put("sku", it.sku)
                                    .put("type", it.type)
                                    .put("price", it.price)
                                    .put("title", it.title)
                            )
                        }
                        event("sku_details", requestId, JSONObject().put("items", rows))
                    }
                    getSkuDetailsFailed { event("sku_failed", requestId) }
                }
            } catch (_: Exception) {
                event("sku_failed", requestId)
            }
        }
    }

    @UsedByGodot
    fun purchase(productId: String, serverOrderId: String, requestId: String) {
        // compareAndSet claims the guard, so a second purchase while one is open fails at once and
        // leaves the first untouched.
        if (!purchaseOpen.compareAndSet(false, true))
            return event("purchase_failed", requestId)
        // ComponentActivity is required because purchaseProduct needs its activityResultRegistry.
        val activity = activity as? ComponentActivity
        if (activity == null) {
            purchaseOpen.set(false)
            return event("purchase_failed", requestId)
        }
        activity.runOnUiThread {
            // The epoch is captured so callbacks arriving after a reconnect or teardown are
            // dropped; by then connectionLost or onMainDestroy has already cleared purchaseOpen.
            val attempt = epoch
            val current = payment
            // serverOrderId must be exactly 48 lowercase hex characters, so 47 characters or any
            // uppercase letter fails. productId is not checked here.
            if (
                !ready ||
                current == null ||
                !Regex("^[a-f0-9]{48}$").matches(serverOrderId)
            ) {
                purchaseOpen.set(false)
                return@runOnUiThread event("purchase_failed", requestId)
            }
            try {
                current.purchaseProduct(
                    activity.activityResultRegistry,
                    PurchaseRequest(productId, serverOrderId),
                ) {
                    purchaseFlowBegan {
                        // The guard stays held here because the flow remains open until it
                        // succeeds, is cancelled or fails.
                        if (attempt == epoch) event("purchase_opened", requestId)
                    }
                    failedToBeginFlow {
                        if (attempt == epoch) {
                            purchaseOpen.set(false)
                            event("purchase_failed", requestId)
                        }
                    }
                    // The receipt is nested under "purchase" in the payload.
                    purchaseSucceed { value ->
                        if (attempt == epoch) {
                            purchaseOpen.set(false)
                            event(
                                "purchase_succeeded",
                                requestId,
                                JSONObject().put("purchase", receipt(value)),
                            )
                        }
                    }
                    purchaseCanceled {
                        if (attempt == epoch) {
                            purchaseOpen.set(false)
                            event("purchase_cancelled", requestId)
                        }
                    }
                    purchaseFailed {
                        if (attempt == epoch) {
                            purchaseOpen.set(false)
                            event("purchase_failed", requestId)
                        }
                    }
                }
            } catch (_: Exception) {
                purchaseOpen.set(false)
                event("purchase_failed", requestId)
            }
        }
    }

    @UsedByGodot
    fun query_owned(requestId: String) {
        val activity =
            activity ?: return event("owned_failed", requestId)
        activity.runOnUiThread {
            val current = payment
            if (!ready || current == null)
                return@runOnUiThread event("owned_failed", requestId)
            try {
                current.getPurchasedProducts {
                    querySucceed { values: List<PurchaseInfo> ->
                        val rows = JSONArray()
                        // Each owned purchase is written in the same receipt form that a
                        // successful purchase uses.
                        values.forEach { rows.put(receipt(it)) }
                        event("owned_purchases", requestId, JSONObject().put("items", rows))
                    }
                    queryFailed { event("owned_failed", requestId) }
                }
            } catch (_: Exception) {
                event("owned_failed", requestId)
            }
        }
    }

    @UsedByGodot
    fun consume(purchaseToken: String, requestId: String) {
        val activity =
            activity ?: return event("consume_failed", requestId)
        activity.runOnUiThread {
            val current = payment
            // The token length must be between 8 and 2048 inclusive, so lengths of 7 or 2049 are
            // rejected.
            if (
                !ready ||
                current == null ||
                purchaseToken.length !in 8..2048
            ) {
                return@runOnUiThread event("consume_failed", requestId)
            }
            try {
                current.consumeProduct(purchaseToken) {
                    consumeSucceed { event("consume_succeeded", requestId) }
                    consumeFailed { event("consume_failed", requestId) }
                }
            } catch (_: Exception) {
                event("consume_failed", requestId)
            }
        }
    }

    /**
     * Performs the same reset as connectionLost, but emits no event and also clears publicKey, so
     * the next connect_service validates a key again.
     */
    override fun onMainDestroy() {
        epoch += 1
        ready = false
        connecting = false
        purchaseOpen.set(false)
        connection?.disconnect()
        connection = null
        payment = null
        publicKey = ""
        super.onMainDestroy()
    }
}
