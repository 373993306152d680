// Stand-in for Cafe Bazaar's Poolakey library, which no reachable registry serves.
package ir.cafebazaar.poolakey.entity

/**
 * Poolakey's PurchaseState also has REFUNDED; this stub lacks it.
 */
enum class PurchaseState { PURCHASED }

class PurchaseInfo(
    val packageName: String,
    val productId: String,
    val purchaseToken: String,
    val payload: String,
    val purchaseState: PurchaseState,
    val originalJson: String,
    val dataSignature: String,
)

class SkuDetails(val sku: String, val type: String, val price: String, val title: String)
