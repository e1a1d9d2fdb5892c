/*
 * A paired Mac as Store persists it. Its address may be null.
 */
package local.oeffner.android

import java.util.UUID

data class PairedMac(val id: UUID, val name: String, val address: String?)
