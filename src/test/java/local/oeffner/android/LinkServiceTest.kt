package local.oeffner.android

import android.bluetooth.BluetoothAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Host
import stubs.MacStandIn

/** LinkService with the Mac stand-in at the other end of the link. */
@RunWith(RobolectricTestRunner::class)
class LinkServiceTest {
    private val app get() = Host.app

    @Before
    fun boot() = Host.boot()

    /**
     * The log is newest first, and each line is a time stamp, two spaces, then the note, so this
     * gives the text of the latest note.
     */
    private fun lastNote() = Store.log(app).first().substringAfter("  ")

    private fun pair(mac: MacStandIn, code: PairingCode = PairingCode.parse(mac.link)!!) {
        mac.comeIntoRange()
        LinkService.pair(app, code)
        // Two seconds of clock is enough here for discovery, connection, the pair request and the
        // key handover to finish.
        Host.run(2000)
    }

    @Test
    fun pairsFromALinkStoresTheMacAndHandsOverTheSignedKey() {
        val mac = MacStandIn("Studio", "F0:18:98:00:00:01")
        pair(mac)
        assertEquals(listOf(PairedMac(mac.macID, "Studio", "F0:18:98:00:00:01")), Store.macs(app))
        assertEquals(listOf("accepted: pair request", "accepted: key"), mac.seen.map { it.substringBefore(" of") })
        assertEquals(T("«{0}» на связи", "Studio"), LinkService.status)
    }

    @Test
    fun aWrongSecretIsRefusedAndStoresNothing() {
        val mac = MacStandIn("Studio", "F0:18:98:00:00:01")
        // A copy with a different 32-byte secret, so the link's secret no longer matches what the
        // Mac expects.
        pair(mac, PairingCode.parse(mac.link)!!.copy(secret = ByteArray(32)))
        assertEquals(T("Mac отказал: {0}", "wrong code"), lastNote())
        assertTrue(Store.macs(app).isEmpty())
        assertEquals(null, LinkService.pairing)
        // The refused Mac is let go, so a stored Mac that comes along is still reached.
        val mine = MacStandIn("Mine", "F0:18:98:00:00:02")
        Store.saveMacs(app, listOf(PairedMac(mine.macID, "Mine", null)))
        mine.comeIntoRange()
        Host.run(2000)
        assertEquals("Mine", LinkService.connectedMac)
    }

    @Test
    fun aCodeEnteredWhileANeighbourIsProbedStillPairs() {
        LinkService.start(app)
        Host.run()
        // A foreign Mac is already being probed when the code arrives. Pairing must still reach
        // Studio.
        MacStandIn("Neighbour", "F0:18:98:00:00:02").comeIntoRange()  // its probe starts at once
        pair(MacStandIn("Studio", "F0:18:98:00:00:01"))
        assertEquals("Studio", LinkService.connectedMac)
    }

    @Test
    fun aCodeEnteredWhileConnectedDropsTheOldLinkAndCanStillSayNotFound() {
        val studio = MacStandIn("Studio", "F0:18:98:00:00:01")
        pair(studio)
        // Entering a new code drops the live link with Studio at once. After that, Studio leaves
        // range and 61 s pass, just over the 60 s limit, so the search for Air reports that
        // nothing was found.
        LinkService.pair(app, PairingCode.parse(MacStandIn("Air", "F0:18:98:00:00:03").link)!!)
        assertEquals(null, LinkService.connectedMac)
        studio.goOutOfRange()
        Host.run(61_000)
        assertEquals(T("Mac не найден за 60 с (устройств Apple рядом: {0}). Mac рядом и ÖFFNER на нём открыт?", 0), lastNote())
    }

    @Test
    fun aMacWithoutPairingIsToldToBeUpdated() {
        pair(MacStandIn("Old", "F0:18:98:00:00:01", pairs = false))
        assertEquals(T("У Mac нет привязки — обнови ÖFFNER на Mac"), lastNote())
    }

    @Test
    fun eachPingGetsAReplySignedForItsNonce() {
        val mac = MacStandIn("Studio", "F0:18:98:00:00:01")
        pair(mac)
        mac.ping()
        Host.run()
        mac.ping()
        Host.run()
        assertEquals(listOf("accepted: ping reply (RSSI -50)", "accepted: ping reply (RSSI -50)"), mac.seen.drop(2))
    }

    @Test
    fun aNeighboursMacIsNotTheRightOneAndTheNextCandidateIsTried() {
        val mine = MacStandIn("Mine", "F0:18:98:00:00:01")
        val neighbours = MacStandIn("Neighbour", "F0:18:98:00:00:02", rssi = -40)
        Store.saveMacs(app, listOf(PairedMac(mine.macID, "Mine", null)))
        neighbours.comeIntoRange()
        LinkService.start(app)
        Host.run(1000)
        mine.comeIntoRange()
        Host.run(2000)
        assertTrue(Store.log(app).any { it.endsWith(T("«{0}» — не тот Mac", "Neighbour")) })
        assertEquals("Mine", LinkService.connectedMac)
        assertEquals(emptyList<String>(), neighbours.seen)
    }

    @Test
    fun aLostLinkRescansAndComesBack() {
        val mac = MacStandIn("Studio", "F0:18:98:00:00:01")
        pair(mac)
        mac.goOutOfRange()
        // Three seconds after the Mac goes out of range, the loss has been noted and the service
        // is searching again.
        Host.run(3000)
        assertEquals(T("Связь с Mac потеряна — ищу снова"), lastNote())
        assertEquals(T("Ищу Mac по Bluetooth…"), LinkService.status)
        mac.comeIntoRange()
        Host.run(2000)
        assertEquals("Studio", LinkService.connectedMac)
        assertEquals("accepted: key", mac.seen.last().substringBefore(" of"))
    }

    @Test
    fun noMacWithin60SecondsIsSaid() {
        val code = PairingCode.parse(MacStandIn("Studio", "F0:18:98:00:00:01").link)!!
        LinkService.pair(app, code)
        Host.run(30_000)
        // Entered again, the code gets its own 60 s.
        LinkService.pair(app, code.copy())
        Host.run(31_000)
        assertEquals(T("Ищу Mac по Bluetooth…"), LinkService.status)
        Host.run(30_000)
        assertEquals(T("Mac не найден за 60 с (устройств Apple рядом: {0}). Mac рядом и ÖFFNER на нём открыт?", 0), lastNote())
        assertEquals(T("Mac не найден"), LinkService.status)
    }

    @Test
    fun bluetoothOffIsSaid() {
        // The Robolectric adapter shadow is switched off before start, so the service must report
        // this instead of scanning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        LinkService.start(app)
        Host.run()
        assertEquals(T("Bluetooth выключен"), lastNote())
    }
}
