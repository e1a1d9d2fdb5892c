/*
 * Builds the exact byte strings that are signed or HMAC-protected. Each starts with a versioned
 * ASCII prefix and has "|"-separated fields. Any raw public key is appended last, so its bytes
 * need no escaping.
 */
package local.oeffner.android

import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

// Zu signierende bzw. per HMAC gesicherte Payloads.

object Payload {
    /** Pairing-Payload: Präfix, beide IDs, öffentlicher Schlüssel. */
    fun pair(macID: UUID, phoneID: UUID, pub: ByteArray): ByteArray =
        ("OEFFNER-PAIR-v1|${uid(macID)}|${uid(phoneID)}|".toByteArray() + pub)

    /** Nahbereich-Antwort: nonce + gemessene Signalstärke. */
    fun near(macID: UUID, nonce: ByteArray, rssi: Int): ByteArray =
        "OEFFNER-NEAR-v1|${uid(macID)}|${b64(nonce)}|$rssi".toByteArray()

    /** Nahbereich-Schlüsselübergabe: ohne nonce, mit Zeitstempel. */
    fun nearKey(macID: UUID, pub: ByteArray, ts: Long): ByteArray =
        ("OEFFNER-NEARKEY-v1|${uid(macID)}|$ts|".toByteArray() + pub)

    /** 32-Byte HMAC-SHA256(secret, data). */
    fun hmac(secret: ByteArray, data: ByteArray): ByteArray {
        // A new Mac instance is made on each call, so calls share no state.
        val mac = Mac.getInstance("HmacSHA256")
        // The raw pairing secret is the HMAC key.
        mac.init(SecretKeySpec(secret, "HmacSHA256"))
        return mac.doFinal(data)
    }
}
