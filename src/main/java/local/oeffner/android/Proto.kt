/*
 * Shared encoders: padded standard Base64, and uppercase UUID text, so IDs match byte for byte in
 * signed payloads and messages.
 */
package local.oeffner.android

import java.util.Base64
import java.util.Locale
import java.util.UUID

// MARK: - Kleine Helfer (Standard-Base64).

fun b64(d: ByteArray): String = Base64.getEncoder().encodeToString(d)
/**
 * Throws IllegalArgumentException on invalid input, and the parsers in Msg catch it.
 */
fun unb64(s: String): ByteArray = Base64.getDecoder().decode(s)

/** UUID in Großbuchstaben, unabhängig vom Geräte-Locale (Locale.ROOT). */
fun uid(u: UUID): String = u.toString().uppercase(Locale.ROOT)
