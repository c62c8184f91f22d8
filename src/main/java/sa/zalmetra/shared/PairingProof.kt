/*
 * The proof a cashier gives that it knows the link code: an HMAC-SHA256 keyed by the PIN over the
 * cashier's salt and the SHA-256 fingerprint of its certificate, so the same PIN gives another
 * proof for another salt or certificate. Both the menu and the cashier compute it.
 */
package sa.zalmetra.shared

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object PairingProof {
    fun derive(pin: String, salt: String, certificateFingerprint: String): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(pin.toByteArray(), "HmacSHA256"))
            doFinal("$salt\u0000$certificateFingerprint".toByteArray())
        }
}
