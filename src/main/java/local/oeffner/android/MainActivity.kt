/*
 * The app's one screen, built in code: the on/off switch, the service's status, the paired Macs,
 * pairing by QR code or pasted link, and the log. It asks for the Bluetooth permissions and starts
 * LinkService once they are granted and the switch is on. While shown it follows Store's listeners
 * and, once a second, the service's status.
 */
package local.oeffner.android

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Hauptbildschirm: Schalter, Status, Macs, Kopplung, Protokoll. */
class MainActivity : Activity() {

    private lateinit var status: TextView
    private lateinit var macs: TextView
    private lateinit var log: TextView
    private val handler = Handler(Looper.getMainLooper())
    /** Posted, so a note made mid-step shows the status that the step ends with. */
    private val listener: () -> Unit = { handler.post { show() } }
    /**
     * Draws now, then posts itself again 1000 ms later. onPause removes it, so the refresh runs
     * only while the screen is in front.
     */
    private val tick = object : Runnable {
        override fun run() { show(); handler.postDelayed(this, 1000) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        col.addView(Switch(this).apply {
            text = T("ÖFFNER включён")
            // Set before the change listener is attached, so restoring the stored state does not
            // write it back or start or stop the service.
            isChecked = Store.isEnabled(this@MainActivity)
            setOnCheckedChangeListener { _, on ->
                Store.setEnabled(this@MainActivity, on)
                if (on) startIfAllowed() else LinkService.stop(this@MainActivity)
                show()
            }
        })
        status = TextView(this).also { col.addView(it) }
        macs = TextView(this).also { col.addView(it) }
        col.addView(TextView(this).apply {
            text = T("Привязать Mac: на Mac открой ÖFFNER → «iPhone/Android» → «Подключить Android…», потом нажми здесь «Сканировать QR-код».")
        })
        col.addView(button(T("Сканировать QR-код")) { scan() })
        col.addView(button(T("Вставить ссылку")) { paste() })
        col.addView(TextView(this).apply {
            text = T("⚠️ Слабая защита: телефон не проверяет лицо или отпечаток. Любой, кто окажется у Mac, пока телефон рядом (даже заблокированный, в кармане), получит доступ к данным. На Mac включи «Основные» → «Открывать Mac, когда смартфон рядом».")
        })
        col.addView(TextView(this).apply { text = T("Журнал") })
        col.addView(LinearLayout(this).apply {
            addView(button(T("Скопировать")) { copyLog() })
            addView(button(T("Очистить")) { Store.clearLog(this@MainActivity) })
        })
        log = TextView(this).also { col.addView(it) }
        setContentView(ScrollView(this).apply { addView(col) })

        // Asks only for the permissions not yet granted, using request code 1. If all are held,
        // the service may start at once.
        val missing = PERMISSIONS.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) startIfAllowed() else requestPermissions(missing.toTypedArray(), 1)
    }

    override fun onResume() {
        super.onResume()
        Store.listeners += listener
        // Draws at once and starts the one-second refresh. Together with the listener this catches
        // both Store's notes and status changes in between.
        tick.run()
    }

    override fun onPause() {
        // Removed here because the handler lives on the main looper and would otherwise keep
        // updating a screen that is not shown.
        Store.listeners -= listener
        handler.removeCallbacks(tick)
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The request code and the results array are ignored. The grants are read again, and only
        // the two Bluetooth permissions matter, so a refused notification permission alone does
        // not block the start.
        if (bluetoothAllowed()) startIfAllowed()
        else toast(T("Нет разрешения на Bluetooth — без него ÖFFNER не работает"))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other request, or a cancelled scan, is ignored.
        if (requestCode == SCAN && resultCode == RESULT_OK) data?.getStringExtra("SCAN_RESULT")?.let { handle(it) }
    }

    private fun button(label: String, onClick: () -> Unit) =
        Button(this).apply { text = label; setOnClickListener { onClick() } }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()

    private fun bluetoothAllowed() = listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        .all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    private fun startIfAllowed() {
        // Both the stored switch and the Bluetooth grants must hold. Either one missing means
        // nothing starts.
        if (Store.isEnabled(this) && bluetoothAllowed()) LinkService.start(this)
    }

    private fun show() {
        // While switched off, the fixed off-text is shown in place of the service's status.
        status.text = if (Store.isEnabled(this)) LinkService.status else T("Выключен: Mac не откроется по телефону")
        macs.text = Store.macs(this).joinToString("\n") {
            // A Mac is marked as on the link when its stored name equals LinkService.connectedMac.
            it.name + if (it.name == LinkService.connectedMac) T("  — на связи") else ""
        }.ifEmpty { T("Пока ни одного Mac") }
        log.text = Store.log(this).joinToString("\n")
    }

    /** Der gängige Scanner-Intent; das Ergebnis kommt in onActivityResult. */
    private fun scan() {
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(Intent("com.google.zxing.client.android.SCAN"), SCAN)
        } catch (e: Exception) {
            toast(T("Сканер не открылся: {0}", e.message))
        }
    }

    private fun paste() {
        val clip = getSystemService(ClipboardManager::class.java).primaryClip
        // Reads only the first clip item, coerced to text. With no clip or no items the text is
        // empty and fails the check below.
        val text = clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)?.toString().orEmpty()
        if ("oeffner://" !in text) toast(T("Скопируй ссылку oeffner://… и нажми снова")) else handle(text.trim())
    }

    /** Text eines QR-Codes oder der Zwischenablage. */
    private fun handle(text: String) {
        // Pairing codes are tried first, so any text the parser accepts pairs, whatever its
        // scheme.
        val code = PairingCode.parse(text)
        when {
            code != null -> LinkService.pair(this, code)
            text.startsWith("http://") || text.startsWith("https://") ->
                toast(T("Это QR-код для скачивания приложения. На Mac нажми «Приложение установлено — дальше» и отсканируй новый QR-код."))
            else -> toast(T("Это не QR-код привязки ÖFFNER"))
        }
    }

    private fun copyLog() {
        val choices = arrayOf(T("За последние 3 часа"), T("За сутки"), T("Весь журнал"))
        AlertDialog.Builder(this).setItems(choices) { _, which ->
            val hours = listOf(3, 24, null)[which]
            val now = System.currentTimeMillis()
            // A line is kept when its age is at most the window. For example, 3 hours is
            // 10,800,000 ms, so a line stamped 4 hours ago is left out.
            val lines = Store.log(this).filter { hours == null || now - stamp(it, now) <= hours * 3_600_000L }
            getSystemService(ClipboardManager::class.java)
                .setPrimaryClip(ClipData.newPlainText(T("Журнал"), lines.joinToString("\n")))
            toast(T("Скопировано"))
        }.show()
    }

    /** Zeitpunkt einer Protokollzeile; der Stempel hat kein Jahr, also das letzte passende. */
    private fun stamp(line: String, now: Long): Long {
        val at = Calendar.getInstance()
        val year = at.get(Calendar.YEAR)
        // The first 14 characters are the stamp "dd.MM HH:mm:ss". Parsing gives a date in 1970, so
        // only day, month and time carry over.
        at.time = SimpleDateFormat("dd.MM HH:mm:ss", Locale.ROOT).parse(line.take(14))
        at.set(Calendar.YEAR, year)
        // A stamp that lands in the future belongs to last year. For example, "31.12 23:00:00"
        // read on 1 January is moved back a year.
        if (at.timeInMillis > now) at.add(Calendar.YEAR, -1)
        return at.timeInMillis
    }

    companion object {
        /**
         * The scan request code, distinct from the permission request code 1.
         */
        private const val SCAN = 2
        private val PERMISSIONS = listOf(Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS)
    }
}
