// Stand-in for Cafe Bazaar's Poolakey library, which no reachable registry serves.
package ir.cafebazaar.poolakey.config

class PaymentConfiguration(val localSecurityCheck: SecurityCheck, val shouldSupportSubscription: Boolean)

/**
 * Poolakey also offers SecurityCheck.Disable; this stub lacks it.
 */
sealed class SecurityCheck {
    class Enable(val rsaPublicKey: String) : SecurityCheck()
}
