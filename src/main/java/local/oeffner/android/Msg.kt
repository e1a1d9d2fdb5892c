/*
 * Builds and reads the JSON messages exchanged with a Mac, as byte arrays of their JSON text.
 * Outgoing builders encode binary fields with standard Base64 and IDs as uppercase UUID text.
 * pairRequest is a flat object, while nearKey and nearReply nest their fields under "key" and
 * "reply". Each parser returns null on any malformed input, missing field or bad UUID.
 */
package local.oeffner.android

import org.json.JSONObject
import java.util.UUID

// Nachrichten-Envelopes als JSON.

object Msg {
    fun pairRequest(phoneID: UUID, name: String, pub: ByteArray, mac: ByteArray): ByteArray =
        JSONObject().put("phoneID", uid(phoneID)).put("name", name)
            .put("pub", b64(pub)).put("mac", b64(mac))
            .toString().toByteArray()

    fun nearKey(phoneID: UUID, pub: ByteArray, ts: Long, sig: ByteArray, name: String): ByteArray =
        JSONObject().put("key", JSONObject().put("phoneID", uid(phoneID))
            .put("pub", b64(pub)).put("ts", ts).put("sig", b64(sig)).put("name", name))
            .toString().toByteArray()

    fun nearReply(phoneID: UUID, nonce: ByteArray, rssi: Int, sig: ByteArray): ByteArray =
        JSONObject().put("reply", JSONObject().put("phoneID", uid(phoneID))
            .put("nonce", b64(nonce)).put("rssi", rssi).put("sig", b64(sig)))
            .toString().toByteArray()

    fun macInfo(d: ByteArray): Pair<UUID, String>? = try {
        val o = JSONObject(String(d)); UUID.fromString(o.getString("macID")) to o.getString("name")
    } catch (e: Exception) { null }

    /**
     * An invalid Base64 nonce throws inside the try, so the result is null.
     */
    fun ping(d: ByteArray): Pair<UUID, ByteArray>? = try {
        val o = JSONObject(String(d)); UUID.fromString(o.getString("macID")) to unb64(o.getString("nonce"))
    } catch (e: Exception) { null }

    fun pairResult(d: ByteArray): Triple<Boolean, String, String?>? = try {
        val o = JSONObject(String(d))
        // A missing "macName" becomes "Mac", and isNull is true for both an absent and a JSON-null
        // "error", which gives null.
        Triple(o.getBoolean("ok"), o.optString("macName", "Mac"),
               if (o.isNull("error")) null else o.optString("error"))
    } catch (e: Exception) { null }
}
