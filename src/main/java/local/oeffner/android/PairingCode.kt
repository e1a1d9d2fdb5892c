/*
 * Turns a pairing link into the Mac's UUID, a 32-byte shared secret and a display name. Any wrong
 * scheme, host or version, missing field, bad encoding or wrong length gives null.
 */
package local.oeffner.android

import android.net.Uri
import java.util.Base64
import java.util.UUID

// MARK: - Pairing-Code (Geheimnis base64url-kodiert im Link)

data class PairingCode(val macID: UUID, val secret: ByteArray, val name: String) {
    companion object {
        /** Parst einen Link-Inhalt `oeffner://pair?v=1&mac=…&s=…(&n=…)`. */
        fun parse(url: String): PairingCode? = try {
            val u = Uri.parse(url)
            if (u.scheme != "oeffner" || u.host != "pair" || u.getQueryParameter("v") != "1") null
            else {
                // "s" is base64url, and padding is optional. A missing parameter throws through !!
                // and is caught.
                val s = Base64.getUrlDecoder().decode(u.getQueryParameter("s")!!)
                // Only a 32-byte secret is accepted, which is 43 base64url characters without
                // padding.
                if (s.size != 32) null
                else PairingCode(UUID.fromString(u.getQueryParameter("mac")!!),
                                 s, u.getQueryParameter("n") ?: "Mac")
            }
        } catch (e: Exception) { null }
    }
}
