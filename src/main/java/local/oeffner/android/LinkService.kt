/*
 * Runs as a foreground service that scans BLE advertisements with a manufacturer-data filter,
 * queues nearby devices as candidates and probes them one at a time by connecting GATT and reading
 * INFO. Each probe ends in one of three ways: pairing when a pending code's Mac id matches,
 * ready() when the Mac is already stored, or giveUp() when it moves on to the next candidate. Once
 * ready, the service subscribes to PRESENCE, writes a signed key message and answers each ping
 * from a stored Mac with an RSSI reading and a signed reply. GATT callbacks repost their work to
 * the main looper, and reads and writes go through the ops queue so only one is outstanding.
 * Companion fields share status, connectedMac and the pending code between the UI and the running
 * instance.
 */
package local.oeffner.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import java.util.Locale
import java.util.UUID
import kotlin.collections.ArrayDeque

/** Фоновая «связь с Mac»: держит GATT, ищет маки, предъявляет ключ,
 *  отвечает на пинги присутствия.
 *
 *  Поиск — по данным производителя Apple (0x004C).
 *
 *  GATT-операции идут по одной: через очередь ops на главном потоке,
 *  следующая — после колбэка предыдущей. */
class LinkService : Service() {

    /**
     * Lazy, so the system service is looked up only after the service context exists; it is used
     * for isEnabled and for the LE scanner.
     */
    private val bt: BluetoothAdapter by lazy {
        (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
    }
    /**
     * GATT callbacks post their bodies here, so ops, busy, probing, candidates and gatt are
     * changed only on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Only one connection is held at a time. connect() and giveUp() close the old one before
     * replacing or clearing it.
     */
    private var gatt: BluetoothGatt? = null
    /** id Mac, от которого прочитана INFO */
    private var macID: UUID? = null

    // ── очередь GATT-операций: по одной за раз ──
    private var busy = false
    /**
     * Every op must end in done(), either from its result callback or directly when the call fails
     * to start. Otherwise busy stays true and the queue stalls.
     */
    private val ops = ArrayDeque<() -> Unit>()

    /**
     * While busy, this only appends, and the op runs after the current op's done().
     */
    private fun enqueue(op: () -> Unit) {
        ops.addLast(op)
        if (!busy) next()
    }

    /**
     * An empty queue clears busy, so the next enqueue starts at once. The op is posted, not run
     * inline, so an enqueue inside a callback returns before the op fires.
     */
    private fun next() {
        val op = ops.removeFirstOrNull() ?: run { busy = false; return }
        busy = true
        mainHandler.post { op() }
    }

    /**
     * Posting lets the rest of a callback finish first. For example, onCharacteristicRead calls
     * done() and then parses INFO; the next op runs only after that parsing.
     */
    private fun done() { mainHandler.post { next() } }

    companion object {
        /** набран код в поле связки — сервис подключится к этому Mac первым */
        var pairing: PairingCode? = null

        /** статус для UI приложения */
        var status: String = T("Не запущено")
        /** display-имя Mac, с которым сейчас на связи */
        var connectedMac: String? = null
        /**
         * Set in onCreate and cleared in onDestroy; pair() uses it to reach a service that is
         * already running.
         */
        var instance: LinkService? = null

        /**
         * startForegroundService obliges the service to call startForeground soon, which
         * onStartCommand does on every start.
         */
        fun start(ctx: Context) {
            ctx.startForegroundService(Intent(ctx, LinkService::class.java))
        }

        fun stop(ctx: Context) { ctx.stopService(Intent(ctx, LinkService::class.java)) }

        /** код из поля связки: запомнить и перезапустить поиск — подключаемся
         *  именно к этому Mac */
        fun pair(ctx: Context, code: PairingCode) {
            // Set before starting, so startScan picks low-latency mode and arms the 60 s timeout.
            pairing = code
            Store.note(ctx, T("Привязка к «{0}»: ищу по Bluetooth…", code.name))
            start(ctx)
            // If the service was not running, instance is null and the start call alone leads to a
            // scan.
            instance?.restart()
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("link", T("Связь с Mac"), NotificationManager.IMPORTANCE_LOW)
        )
    }

    /**
     * Each start command reposts the ongoing notification with the connected-device type.
     * START_STICKY lets the system recreate the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val note = Notification.Builder(this, "link")
            .setContentTitle("ÖFFNER")
            .setContentText(T("Смартфон рядом — Mac открывается сам"))
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        startForeground(1, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        // Repeated starts, such as from pair(), neither open a second scan nor drop a held
        // connection.
        if (gatt == null && !scanning) connectOrScan()
        return START_STICKY
    }

    /**
     * Companion fields are reset so the UI does not show a Mac as connected after the service is
     * gone.
     */
    override fun onDestroy() {
        stopScan()
        gatt?.close()
        gatt = null
        instance = null
        status = T("Выключено")
        connectedMac = null
        super.onDestroy()
    }

    /** перезапуск после смены связки: закрыть текущее и искать заново */
    fun restart() {
        // Queued ops belong to the closed connection, and their completion callbacks will not
        // come, so the queue and busy are reset together, and so are a probe and a connected Mac
        // that it held. stopScan comes first so that startScan's guard does not return early.
        gatt?.close(); gatt = null
        ops.clear(); busy = false
        probing = false; connectedMac = null
        stopScan()
        connectOrScan()
    }

    private fun note(s: String) = Store.note(this, s)

    private fun connectOrScan() {
        // With Bluetooth off, nothing is scanned until the next start or restart.
        if (!bt.isEnabled) { status = T("Bluetooth выключен"); note(status); return }
        startScan()
    }

    // ── поиск и проверка: фильтр Apple ──
    private val probed = mutableSetOf<String>()
    /** проверяем apple-устройства по одному */
    private var probing = false
    /**
     * probed holds addresses already tried in this scan session; candidates holds devices still
     * waiting, each address at most once.
     */
    private val candidates = ArrayDeque<BluetoothDevice>()

    /**
     * A device whose name matches the pending code's Mac (or else the first stored Mac) goes to
     * the front of the queue regardless of signal. Any other device must be close, and only these
     * are counted in seenApple.
     */
    private val scanCb = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val addr = result.device.address
            if (addr in probed || candidates.any { it.address == addr }) return
            val name = result.scanRecord?.deviceName ?: result.device.name
            val expect = pairing?.name ?: Store.macs(this@LinkService).firstOrNull()?.name
            if (name != null && name == expect) {
                candidates.addFirst(result.device)  // известное имя Mac — первым в очереди
            } else {
                // For example, RSSI -72 is dropped and -71 is queued. A dropped device is not
                // marked probed, so it can be queued later if a stronger result arrives.
                if (result.rssi <= -72) return
                candidates.addLast(result.device)   // в очереди — только кто рядом
                seenApple++
            }
            if (!probing) probeNext()
        }
    }

    /**
     * This guard blocks a new probe while a ready connection is held. During probing, or after
     * giveUp has cleared probing, it passes.
     */
    private fun probeNext() {
        if (gatt != null && !probing) return
        val d = candidates.removeFirstOrNull() ?: run { probing = false; return }
        // The device is marked before connecting, so later scan results for it are ignored even if
        // the probe fails.
        probed += d.address
        probing = true
        status = T("Проверяю устройство Apple рядом…")
        connect(d)
        // подключение могло повиснуть молча — через 8 с следующий кандидат
        mainHandler.postDelayed({
            if (probing && gatt?.device?.address == d.address) giveUp(d.address)
        }, 8000)
    }

    /** подключение к соседу не удалось — следующий кандидат */
    private fun giveUp(addr: String) {
        // The gatt is closed only if it still belongs to addr, so a late timeout cannot drop a
        // newer connection.
        if (gatt?.device?.address == addr) { gatt?.close(); gatt = null }
        probing = false
        probeNext()
    }

    private var scanning = false
    /**
     * Reported in the 60 s not-found message.
     */
    private var seenApple = 0

    private fun startScan() {
        if (scanning) return
        scanning = true
        // Each scan session starts empty, so devices rejected before are probed again.
        probed.clear(); candidates.clear(); seenApple = 0
        status = T("Ищу Mac по Bluetooth…")
        val filters = listOf(
            ScanFilter.Builder().setManufacturerData(0x004C, byteArrayOf()).build()
        )
        // A pending pairing scans at low latency and is limited to 60 s; the background search
        // uses balanced mode.
        val mode = if (pairing != null) ScanSettings.SCAN_MODE_LOW_LATENCY
                   else ScanSettings.SCAN_MODE_BALANCED
        bt.bluetoothLeScanner?.startScan(filters, ScanSettings.Builder().setScanMode(mode).build(), scanCb)
        if (pairing != null) {
            val code = pairing
            // связка может не сработать за отпущенные 60 с — скажем явно, не молчать
            mainHandler.postDelayed({
                // This gives up only if the scan is still running, no Mac is connected and this
                // code is still pending; a code entered again has its own 60 s. A successful
                // pairing clears pairing and stops the scan first.
                if (scanning && connectedMac == null && pairing === code) {
                    note(T("Mac не найден за 60 с (устройств Apple рядом: {0}). Mac рядом и ÖFFNER на нём открыт?", seenApple))
                    stopScan()
                    status = T("Mac не найден")
                }
            }, 60_000)
        }
        // Once per session, 60 s in, the probed set is cleared so rejected devices can be tried
        // again during a long scan.
        mainHandler.postDelayed({ if (scanning) probed.clear() }, 60_000)
    }

    private fun stopScan() {
        if (scanning) {
            scanning = false
            bt.bluetoothLeScanner?.stopScan(scanCb)
        }
    }

    /**
     * autoConnect is false, so this is a direct attempt whose failure arrives as
     * STATE_DISCONNECTED.
     */
    private fun connect(d: BluetoothDevice) {
        gatt?.close()
        gatt = d.connectGatt(this, false, cb, BluetoothDevice.TRANSPORT_LE)
    }

    private val cb = object : BluetoothGattCallback() {
        // The status parameter shadows the companion field, hence the qualified
        // LinkService.status.
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            mainHandler.post {
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        LinkService.status = T("Подключён, ищу сервис ÖFFNER")
                        // A new link starts with an empty queue. The MTU request and then
                        // discovery are chained from callbacks outside the queue.
                        ops.clear(); busy = false
                        g.requestMtu(512)
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        // Read before connectedMac is cleared.
                        val wasConnected = connectedMac != null
                        if (wasConnected) note(T("Связь с Mac потеряна — ищу снова"))
                        connectedMac = null
                        // Identity check: a disconnect from a gatt that was already replaced must
                        // not close the current one.
                        if (gatt === g) { g.close(); gatt = null }
                        // при проверке — следующий кандидат
                        if (probing) { giveUp(g.device.address); return@post }
                        // Otherwise a rescan follows only a lost Mac or a pending pairing.
                        // stopScan comes first so that startScan's guard does not return early.
                        if (wasConnected || pairing != null) { stopScan(); startScan() }
                    }
                }
            }
        }

        // Discovery follows the MTU exchange whatever its status.
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            mainHandler.post { g.discoverServices() }
        }

        // Clearing connectedMac makes ready() post its note again once rediscovery leads back to a
        // stored Mac.
        override fun onServiceChanged(g: BluetoothGatt) {
            mainHandler.post {
                note(T("Mac обновил ÖFFNER — переподключаюсь"))
                connectedMac = null
                ops.clear(); busy = false
                g.discoverServices()
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            mainHandler.post {
                val svc = g.getService(Ble.SERVICE)
                val ch = svc?.getCharacteristic(Ble.INFO)
                // A device without the service or INFO counts as a failed probe.
                if (ch == null) { giveUp(g.device.address); return@post }  // не Mac
                // The read result arrives in onCharacteristicRead, which calls done(). If the read
                // cannot start, done() is called right away.
                enqueue { if (!g.readCharacteristic(ch)) done() }
            }
        }

        override fun onCharacteristicRead(
            g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int
        ) {
            mainHandler.post {
                // Released first, so the queue advances whatever the parse outcome.
                done()
                if (c.uuid != Ble.INFO) return@post
                val (mid, name) = Msg.macInfo(value) ?: run {
                    note(T("Не понял данные Mac")); return@post
                }
                macID = mid
                probing = false
                // при наборе кода ищем именно его Mac; иначе — любой из сопряжённых
                val toPair = pairing
                // A pending code is checked before stored Macs, matched by the Mac id carried in
                // the code.
                if (toPair != null && toPair.macID == mid) { startPairing(g, toPair); return@post }
                // A stored Mac keeps the connection and ends the probe without giveUp.
                if (Store.macs(this@LinkService).any { it.id == mid }) {
                    ready(g, mid, name)
                    return@post
                }
                note(T("«{0}» — не тот Mac", name))
                giveUp(g.device.address)  // соседский ÖFFNER — ни предъявления, ни коннекта
            }
        }

        // Each write completion releases the queue; a failure status is only noted.
        override fun onCharacteristicWrite(
            g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int
        ) { mainHandler.post { done(); if (status != BluetoothGatt.GATT_SUCCESS) note(T("Ошибка записи ({0})", status)) } }

        // Completions here come from subscribe(), whose descriptor writes go through the queue.
        override fun onDescriptorWrite(
            g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int
        ) {
            mainHandler.post {
                done()
                // подписка на pair подтверждена — и только теперь пора писать код
                val toPair = pairing
                if (d.characteristic.uuid == Ble.PAIR && toPair != null) sendPair(toPair)
            }
        }

        override fun onCharacteristicChanged(
            g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray
        ) {
            mainHandler.post {
                when (c.uuid) {
                    // The pairing answer arrives as a notification on PAIR, enabled by
                    // startPairing.
                    Ble.PAIR -> pairResult(g, value)
                    Ble.PRESENCE -> {
                        // Malformed pings are ignored.
                        val (mid, nonce) = Msg.ping(value) ?: return@post
                        // ради чужого маяка RSSI с радио не вытаскиваем
                        if (Store.macs(this@LinkService).none { it.id == mid }) return@post
                        // Only one ping is kept. If a second ping arrives before the RSSI read,
                        // the first read answers the newer ping and the second read finds null and
                        // returns.
                        pendingPing = mid to nonce
                        enqueue { if (!g.readRemoteRssi()) done() }
                    }
                }
            }
        }

        override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) {
            mainHandler.post {
                done()
                val (mid, nonce) = pendingPing ?: return@post
                pendingPing = null
                val ch = findCharacteristic(Ble.PRESENCE) ?: return@post
                val pid = Keys.phoneID(this@LinkService)
                // The signed payload binds the Mac id, the ping's nonce and the measured RSSI.
                // The write is queued after this RSSI op has released the queue.
                write(ch, Msg.nearReply(pid, nonce, rssi, Keys.sign(Payload.near(mid, nonce, rssi))))
            }
        }
    }

    /**
     * Set by a PRESENCE notification and consumed by the next onReadRemoteRssi.
     */
    private var pendingPing: Pair<UUID, ByteArray>? = null

    /**
     * Uses the gatt current when the op runs, not when it was queued.
     */
    private fun write(c: BluetoothGattCharacteristic, v: ByteArray) =
        enqueue {
            // gatt уже закрыт — очередь не стопорить
            val g = gatt ?: run { done(); return@enqueue }
            // Any return code other than GATT_SUCCESS means no callback will follow, so done() is
            // called here.
            if (g.writeCharacteristic(c, v, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) != BluetoothGatt.GATT_SUCCESS) done()
        }

    /**
     * Enables local delivery, then writes the CCCD; completion arrives in onDescriptorWrite.
     */
    private fun subscribe(c: BluetoothGattCharacteristic) = enqueue {
        val g = gatt ?: run { done(); return@enqueue }
        g.setCharacteristicNotification(c, true)
        val cccd = c.getDescriptor(Ble.CCCD) ?: run { done(); return@enqueue }
        if (g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) != BluetoothGatt.GATT_SUCCESS) done()
    }

    /**
     * Null when there is no connection or the service lacks the UUID.
     */
    private fun findCharacteristic(u: UUID) =
        gatt?.getService(Ble.SERVICE)?.getCharacteristic(u)

    private fun startPairing(g: BluetoothGatt, code: PairingCode) {
        // pairing-characteristic в GATT не объявлен — старый ÖFFNER на Mac
        val pairChar = findCharacteristic(Ble.PAIR) ?: run {
            note(T("У Mac нет привязки — обнови ÖFFNER на Mac")); return
        }
        // sendPair is triggered from onDescriptorWrite, not from here.
        subscribe(pairChar)   // код пишем строго после подтверждённой подписки
    }

    private fun sendPair(code: PairingCode) {
        val pairChar = findCharacteristic(Ble.PAIR) ?: return
        val pid = Keys.phoneID(this)
        val pub = Keys.publicKey()
        // The tag is an HMAC keyed with the code's secret over the Mac id, phone id and public
        // key; the secret itself is not passed to the message.
        val tag = Payload.hmac(code.secret, Payload.pair(code.macID, pid, pub))
        write(pairChar, Msg.pairRequest(pid, phoneName(), pub, tag))
        note(T("Отправил код на «{0}»…", code.name))
    }

    /**
     * Any parsed answer, success or refusal, clears pairing, so a retry needs the code entered
     * again. A refusal lets the Mac go, so the search goes on. An unparsable answer leaves the
     * code pending.
     */
    private fun pairResult(g: BluetoothGatt, v: ByteArray) {
        val (ok, mname, reason) = Msg.pairResult(v) ?: return
        val toPair = pairing ?: return
        pairing = null
        if (!ok) { note(T("Mac отказал: {0}", reason ?: T("неизвестно"))); giveUp(g.device.address); return }
        // новая запись этого Mac заменяет прежнюю
        Store.saveMacs(this, Store.macs(this).filterNot { it.id == toPair.macID }
            + PairedMac(toPair.macID, mname, g.device.address))
        note(T("Готово: «{0}» привязан", mname))
        ready(g, toPair.macID, mname)
    }

    /** имя телефона из настроек; не задано — «Производитель Модель» */
    private fun phoneName(): String {
        // A blank device name is treated as unset.
        Settings.Global.getString(contentResolver, Settings.Global.DEVICE_NAME)
            ?.takeIf { it.isNotBlank() }?.let { return it }
        // Only the first letter is capitalised; for example "acme" and "X1" give "Acme X1".
        val brand = Build.MANUFACTURER.replaceFirstChar {
            it.toString().uppercase(Locale.ROOT)
        }
        return "$brand ${Build.MODEL}"
    }

    /**
     * The subscription is queued before the key write, so the key is sent only after the CCCD
     * write has completed.
     */
    private fun ready(g: BluetoothGatt, id: UUID, name: String) {
        val near = findCharacteristic(Ble.PRESENCE) ?: run {
            note(T("На Mac старая версия ÖFFNER — нет режима «рядом»"))
            return
        }
        // запомнить текущий адрес этого Mac
        Store.saveMacs(this, Store.macs(this).map {
            if (it.id == id) it.copy(address = g.device.address) else it
        })
        subscribe(near)
        val pid = Keys.phoneID(this)
        val pub = Keys.publicKey()
        val ts = System.currentTimeMillis()
        write(near, Msg.nearKey(pid, pub, ts, Keys.sign(Payload.nearKey(id, pub, ts)), phoneName()))
        // The note is posted only when the name changes, so rediscovery of the same Mac stays
        // quiet.
        if (connectedMac != name) note(T("«{0}» на связи — Mac откроется, когда телефон рядом", name))
        connectedMac = name
        // Scanning resumes after the link is lost, from STATE_DISCONNECTED.
        stopScan()
        status = T("«{0}» на связи", name)
    }

    /**
     * Binding is not supported; the UI reads the companion fields instead.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
