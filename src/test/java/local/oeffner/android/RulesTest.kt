/*
 * Checks the rules the rest of the app relies on. These are: which pairing links PairingCode.parse
 * accepts; how Msg reads the Mac's replies and rejects bad ones; how T picks a language and fills
 * placeholders; and how Store keeps Macs and a capped, newest-first log.
 */
package local.oeffner.android

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Host
import java.util.Locale
import java.util.UUID

/** The rules that the jobs rest on: the pairing link, the Mac's messages, the texts, the store. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val mac = "0EE8B811-2ACA-48CD-A44E-A7455D340584"
    private val secret = "IxgxAxI9WzhMvrfHyg7b0QQgr-jMBOJctYV34jPjYFI"

    @Test
    fun pairingLinks() {
        val code = PairingCode.parse("oeffner://pair?v=1&mac=$mac&s=$secret")!!
        assertEquals(UUID.fromString(mac) to "Mac", code.macID to code.name)
        // A valid link yields a 32-byte secret. The list below fails on a different scheme,
        // version 2, a shortened secret, a missing mac and a mac that is not a UUID.
        assertEquals(32, code.secret.size)
        for (bad in listOf("https://pair?v=1&mac=$mac&s=$secret", "oeffner://pair?v=2&mac=$mac&s=$secret",
                           "oeffner://pair?v=1&mac=$mac&s=${secret.drop(4)}", "oeffner://pair?v=1&s=$secret",
                           "oeffner://pair?v=1&mac=nope&s=$secret"))
            assertNull(bad, PairingCode.parse(bad))
    }

    @Test
    fun theMacsMessages() {
        // When the reply has no name, the name in the result defaults to "Mac". The error is null
        // when none is given.
        assertEquals(Triple(true, "Mac", null), Msg.pairResult("""{"ok":true}""".toByteArray()))
        assertEquals(Triple(false, "Mac", "no"), Msg.pairResult("""{"ok":false,"error":"no"}""".toByteArray()))
        // A ping whose nonce cannot be read gives null, not a ping with empty data.
        assertNull(Msg.ping("""{"macID":"$mac","nonce":"%%"}""".toByteArray()))
        assertNull(Msg.macInfo("""{"macID":"$mac"}""".toByteArray()))
    }

    @Test
    fun textsFollowTheLanguageAndFillPlaceholders() {
        val keep = Locale.getDefault()
        try {
            Locale.setDefault(Locale("ru"))
            assertEquals("Mac отказал: 5", T("Mac отказал: {0}", 5))
            Locale.setDefault(Locale.GERMANY)
            assertEquals("„A“ verbunden", T("«{0}» на связи", "A"))
            Locale.setDefault(Locale("pt"))
            // For Portuguese the English text is used, and a null argument fills the placeholder
            // with nothing.
            assertEquals("The Mac refused: ", T("Mac отказал: {0}", null))
            // Text with no translation comes back unchanged, with its placeholder left in place.
            assertEquals("нет такого {0}", T("нет такого {0}"))
        } finally { Locale.setDefault(keep) }
    }

    @Test
    fun theStoreKeepsMacsAndANewestFirstCappedLog() {
        val ctx = Host.app
        Store.saveMacs(ctx, listOf(PairedMac(UUID.fromString(mac), "Studio", null)))
        assertEquals(listOf(PairedMac(UUID.fromString(mac), "Studio", null)), Store.macs(ctx))
        // One entry in the stored list lacks a name and has an ID that is not a UUID, so the whole
        // list reads as empty.
        ctx.getSharedPreferences("oeffner", Context.MODE_PRIVATE).edit().putString("macs", """[{"id":"$mac","name":"A"},{"id":"x"}]""").apply()
        assertEquals(emptyList<PairedMac>(), Store.macs(ctx))
        // After 301 notes only 300 are kept: the oldest, n0, is dropped and n300 is first.
        repeat(301) { Store.note(ctx, "n$it") }
        assertEquals(300, Store.log(ctx).size)
        assertEquals("n300", Store.log(ctx).first().substringAfter("  "))
    }
}
