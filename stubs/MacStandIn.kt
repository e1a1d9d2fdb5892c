/*
 * Stand-in for the companion program on a Mac, the other end of the Bluetooth LE link. It is
 * reached through Robolectric's Bluetooth shadows: it advertises with Apple's manufacturer id to
 * the phone's running scans, serves INFO, PAIR and PRESENCE to the phone's GATT client, and does
 * the Mac's side of the protocol for real: it checks the HMAC of a pair request against its secret,
 * keeps the phone's public key, checks the signatures of the key message and of each ping reply,
 * and sends pings with fresh nonces. It records what it accepted and refused in `seen`.
 */
package stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.net.Uri
import android.os.Handler
import android.os.Looper
import local.oeffner.android.Ble
import local.oeffner.android.Payload
import local.oeffner.android.b64
import local.oeffner.android.uid
import local.oeffner.android.unb64
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID

/** `pairs` false: an older Mac program, whose service has no PAIR. */
class MacStandIn(val name: String, address: String, private val rssi: Int = -50, pairs: Boolean = true) {
    val macID: UUID = UUID.randomUUID()
    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
    /** What its pairing QR code shows. */
    val link = "oeffner://pair?v=1&mac=${uid(macID)}&s=" +
        Base64.getUrlEncoder().withoutPadding().encodeToString(secret) + "&n=" + Uri.encode(name)
    /** Accepted and refused messages, in order. */
    val seen = mutableListOf<String>()
    private var phoneKey: PublicKey? = null

    private val main = Handler(Looper.getMainLooper())
    private val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    private val service = BluetoothGattService(Ble.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val info = characteristic(Ble.INFO, BluetoothGattCharacteristic.PROPERTY_READ)
    private val pair = characteristic(Ble.PAIR, BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY)
    private val presence = characteristic(Ble.PRESENCE, BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY)
    private val subscribed = mutableSetOf<UUID>()
    private var inRange = false
    private var held: BluetoothGatt? = null
    private var nonce: ByteArray? = null

    init {
        if (!pairs) service.characteristics.remove(pair)
        info.setValue(JSONObject().put("macID", uid(macID)).put("name", name).toString().toByteArray())
        shadowOf(device).setGattConnectionInterceptor { g -> connected(g) }
    }

    private fun characteristic(id: UUID, props: Int) =
        BluetoothGattCharacteristic(id, props, BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE).also {
            if (props and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0)
                it.addDescriptor(BluetoothGattDescriptor(Ble.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
            service.addCharacteristic(it)
        }

    /** Starts advertising, once a second while in range. */
    fun comeIntoRange() {
        inRange = true
        advertise()
    }

    /** Leaves range: the held link drops and advertising stops. */
    fun goOutOfRange() {
        inRange = false
        held?.let { shadowOf(it).notifyDisconnection(device.address) }
        held = null
    }

    private fun advertise() {
        if (!inRange) return
        val n = name.toByteArray()
        // Flags, Apple's manufacturer data (0x004C, little-endian), the complete local name.
        val bytes = byteArrayOf(2, 0x01, 0x06, 3, 0xFF.toByte(), 0x4C, 0x00) +
            byteArrayOf((n.size + 1).toByte(), 0x09) + n
        val result = ScanResult(device, ScanRecord.parseFromBytes(bytes), rssi, System.nanoTime())
        val scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
        if (scanner != null) for (scan in shadowOf(scanner).activeScans) {
            if (scan.scanFilters().isEmpty() || scan.scanFilters().any { it.matches(result) })
                scan.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        }
        main.postDelayed({ advertise() }, 1000)
    }

    /** The phone connects: the Mac answers only while in range. */
    private fun connected(g: BluetoothGatt) {
        if (!inRange) return
        val s = shadowOf(g)
        val callback = s.gattCallback
        held = g
        subscribed.clear()
        s.addDiscoverableService(service)
        s.allowCharacteristicNotification(pair)
        s.allowCharacteristicNotification(presence)
        s.setRssi(rssi)
        // The radio between the two: the Mac sees each write before the phone's callback does.
        // As on a phone, a closed gatt's callback hears nothing more, notifications included.
        s.setGattCallback(object : BluetoothGattCallback() {
            val silent = object : BluetoothGattCallback() {}
            val app get() = if (s.isClosed) silent else callback
            override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) =
                app.onCharacteristicChanged(g, c, value)
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(g, status, newState)
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
            override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
                app.onCharacteristicRead(g, c, value, status)
            override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) = app.onReadRemoteRssi(g, rssi, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
                subscribed += d.characteristic.uuid
                app.onDescriptorWrite(g, d, status)
            }
            @Suppress("DEPRECATION")
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                val v = c.value
                main.post { received(c.uuid, v) }
                app.onCharacteristicWrite(g, c, status)
            }
        })
        main.post { s.notifyConnection(device.address) }
    }

    private fun received(ch: UUID, v: ByteArray) {
        val o = JSONObject(String(v))
        when {
            ch == Ble.PAIR -> pairRequest(o)
            o.has("key") -> o.getJSONObject("key").let {
                val pub = unb64(it.getString("pub"))
                check("key of “${it.getString("name")}”", pub.contentEquals(phoneKey?.encoded),
                      Payload.nearKey(macID, pub, it.getLong("ts")), it.getString("sig"))
            }
            o.has("reply") -> o.getJSONObject("reply").let {
                val n = unb64(it.getString("nonce"))
                val rssi = it.getInt("rssi")
                check("ping reply (RSSI $rssi)", n.contentEquals(nonce), Payload.near(macID, n, rssi), it.getString("sig"))
            }
            else -> seen += "refused: unknown message"
        }
    }

    private fun pairRequest(o: JSONObject) {
        val pub = unb64(o.getString("pub"))
        val expected = Payload.hmac(secret, Payload.pair(macID, UUID.fromString(o.getString("phoneID")), pub))
        val answer = if (MessageDigest.isEqual(expected, unb64(o.getString("mac")))) {
            phoneKey = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(pub))
            seen += "accepted: pair request of “${o.getString("name")}”"
            JSONObject().put("ok", true).put("macName", name)
        } else {
            seen += "refused: pair request of “${o.getString("name")}” (wrong code)"
            JSONObject().put("ok", false).put("error", "wrong code")
        }
        notify(pair, answer.toString().toByteArray())
    }

    /** Checks a signature against the stored phone key; a refusal names what failed. */
    private fun check(what: String, matches: Boolean, data: ByteArray, sig: String) {
        val key = phoneKey
        val ok = key != null && matches && Signature.getInstance("SHA256withECDSA").run {
            initVerify(key); update(data); verify(unb64(sig))
        }
        seen += (if (ok) "accepted: " else "refused: ") + what
    }

    /** Sends a ping with a fresh nonce to a subscribed phone. */
    fun ping() {
        val fresh = ByteArray(16).also { SecureRandom().nextBytes(it) }
        nonce = fresh
        notify(presence, JSONObject().put("macID", uid(macID))
            .put("nonce", b64(fresh)).toString().toByteArray())
    }

    private fun notify(c: BluetoothGattCharacteristic, v: ByteArray) {
        val g = held ?: return
        if (c.uuid in subscribed) main.post { shadowOf(g).gattCallback.onCharacteristicChanged(g, c, v) }
    }
}
