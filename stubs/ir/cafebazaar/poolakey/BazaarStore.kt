// Stand-in for the Cafe Bazaar store app behind Poolakey, a billing service not rebuilt here. It
// answers unpaid: a purchase is cancelled unless a test hands it the key that signs purchases.
package ir.cafebazaar.poolakey

import android.util.Base64
import ir.cafebazaar.poolakey.entity.PurchaseInfo
import ir.cafebazaar.poolakey.entity.PurchaseState
import ir.cafebazaar.poolakey.entity.SkuDetails
import ir.cafebazaar.poolakey.request.PurchaseRequest
import java.security.PrivateKey
import java.security.Signature
import java.util.UUID
import org.json.JSONObject

object BazaarStore {
    /** The products entered in the store's panel, by sku. */
    val catalog = LinkedHashMap<String, SkuDetails>()
    /** The purchases the store keeps for the app. */
    val purchases = mutableListOf<PurchaseInfo>()
    var signingKey: PrivateKey? = null
    internal val connections = mutableListOf<Connection>()

    /** Whether the store app runs; stopping it disconnects every live connection. */
    var running = true
        set(value) {
            field = value
            if (!value) connections.toList().forEach { it.disconnect(); it.answers.lost() }
        }

    /** The payment screen's outcome: a new signed purchase, or null when unpaid. */
    internal fun pay(packageName: String, request: PurchaseRequest): PurchaseInfo? {
        val key = signingKey ?: return null
        val token = UUID.randomUUID().toString()
        val fields = mapOf("packageName" to packageName, "productId" to request.productId, "purchaseToken" to token,
            "payload" to request.payload, "purchaseState" to PurchaseState.PURCHASED.name)
        val json = JSONObject(fields).toString()
        val signature = Signature.getInstance("SHA1withRSA").run {
            initSign(key)
            update(json.toByteArray())
            Base64.encodeToString(sign(), Base64.NO_WRAP)
        }
        return PurchaseInfo(packageName, request.productId, token, request.payload, PurchaseState.PURCHASED, json, signature)
            .also { purchases += it }
    }
}
