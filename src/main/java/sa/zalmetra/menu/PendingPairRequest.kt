/*
 * Holds one pairing request's host, code, pending value and optional fingerprint.
 */
package sa.zalmetra.menu

data class PendingPairRequest(
    val host: String,
    val code: String,
    val pending: String,
    val fingerprint: String? = null,
)
