/*
 * The fields a menu request carries to say which protocol it speaks, and the check that a reply
 * comes from a cashier of the same protocol.
 */
package sa.zalmetra.shared

import org.json.JSONObject

object MenuWireProtocol {
    const val VERSION = 1

    fun advertise(request: JSONObject, appVersion: String): JSONObject =
        request.put("protocol", VERSION).put("appVersion", appVersion)

    /** Throws unless [reply] speaks this protocol and, when [cashier] is set, comes from a cashier. */
    fun requirePeer(reply: JSONObject, cashier: Boolean) {
        require(reply.optInt("protocol") == VERSION && (!cashier || reply.optString("role") == "cashier")) {
            tr("الكاشير يستخدم إصدارًا غير متوافق")
        }
    }
}
