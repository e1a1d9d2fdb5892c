/*
 * The GATT ids of the link with the Mac: the app's own service with its INFO, PAIR and PRESENCE
 * characteristics, and the standard Client Characteristic Configuration descriptor.
 */
package local.oeffner.android

import java.util.UUID

// GATT-Kennungen des ÖFFNER-Dienstes.

object Ble {
    val SERVICE: UUID = UUID.fromString("4F454646-4E45-5200-0000-000000000000")
    /** Mac-ID und Name, lesbar. */
    val INFO: UUID = UUID.fromString("4F454646-4E45-5200-0000-000000000001")
    /** Kopplung: Anfrage schreiben, Ergebnis als Benachrichtigung. */
    val PAIR: UUID = UUID.fromString("4F454646-4E45-5200-0000-000000000002")
    /** Nahbereich: Schlüssel und Antworten schreiben, Pings als Benachrichtigung. */
    val PRESENCE: UUID = UUID.fromString("4F454646-4E45-5200-0000-000000000003")
    val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
}
